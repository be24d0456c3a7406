/*
 * Checked exception the build kit export uses to report failures. Its constructors only forward to
 * Exception's, so the message and cause are the only data it carries.
 */
package com.fenreren.eclipse.plugin.easyant4e.wizard.action;

/**
 * An exception raised while exporting the build kit.
 * 
 * @see ExportBuildKitAction
 */
public class ExportBuildKitException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExportBuildKitException() {
	}

	/**
	 * Lets a caller turn off suppression and stack-trace capture, just as Exception's matching
	 * constructor does.
	 */
	public ExportBuildKitException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ExportBuildKitException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExportBuildKitException(String message) {
		super(message);
	}

	public ExportBuildKitException(Throwable cause) {
		super(cause);
	}
}
