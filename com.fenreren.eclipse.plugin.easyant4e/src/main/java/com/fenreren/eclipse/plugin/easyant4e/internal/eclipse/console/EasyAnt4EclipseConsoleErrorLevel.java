package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.console;

/**
 * Defines the available levels for errors in the EasyAnt Console
 * 
 */
public enum EasyAnt4EclipseConsoleErrorLevel {
	/**
	 * The constant names appear verbatim in the console as the message prefix.
	 */
	INFO,
	WARNING,
	ERROR
}
