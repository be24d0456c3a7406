package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.console;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;

import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Console that prints EasyAnt output through a single message stream whose colour is chosen once,
 * at construction, from the active theme.
 */
public class EasyAnt4EclipseConsole extends MessageConsole implements IConsole {

	private static final String DEFAULT_CONSOLE_NAME = "EasyAnt Console";
	private static final RGB COLOR_BLUE = new RGB(0, 0, 255);
	private static final RGB COLOR_LIGHT_GREY = new RGB(235, 235, 235);

	private final MessageConsoleStream messageConsoleStream;

	/**
	 * Creates a new console with a default name
	 */
	public EasyAnt4EclipseConsole() {
		this(DEFAULT_CONSOLE_NAME);
	}

	/**
	 * Creates a new console
	 * 
	 * @param consoleName
	 *            the name of the console to create
	 */
	public EasyAnt4EclipseConsole(final String consoleName) {
		super(consoleName, EasyAnt4EclipseActivator.getDefault().getImageRegistry()
				.getDescriptor("console_icon"));

		this.messageConsoleStream = newMessageStream();

		boolean currentThemeIsDark = isDarkTheme();
		// Light grey is used on a dark theme and blue otherwise, so the text stays readable
		// against either background.
		Color color = currentThemeIsDark
				? new Color(ConsolePlugin.getStandardDisplay(), COLOR_LIGHT_GREY)
				: new Color(ConsolePlugin.getStandardDisplay(), COLOR_BLUE);

		// The colour is fixed here; switching theme later does not recolour an existing console.
		this.messageConsoleStream.setColor(color);
	}

	/**
	 * @return true if the active theme is dark, false otherwise
	 */
	public boolean isDarkTheme() {
		IThemeEngine engine = PlatformUI.getWorkbench().getService(IThemeEngine.class);
		ITheme currentTheme = engine.getActiveTheme();
		// Only this exact theme id counts as dark, so any other dark theme gets the blue text.
		return currentTheme.getId().equals("org.eclipse.e4.ui.css.theme.e4_dark");
	}

	/**
	 * Adds a text to the console
	 * 
	 * @param message
	 *            the text to print in the console
	 */
	public void print(String message) {
		messageConsoleStream.print(message);
	}

	/**
	 * Adds a text to the console followed by a newline
	 * 
	 * @param message
	 *            the text to print in the console
	 */
	public void println(String message) {
		messageConsoleStream.println(message);
	}

	/**
	 * Logs a message, with its {@link EasyAnt4EclipseConsoleErrorLevel errorLevel}, in the console.
	 * 
	 * @param message
	 *            the message to print
	 * @param errorLevel
	 *            the level of the message
	 */
	public void log(EasyAnt4EclipseConsoleErrorLevel errorLevel, String message) {
		// The level name prefixes the line, for example "[WARNING] text".
		messageConsoleStream.println("[" + errorLevel.name() + "] " + message);
	}

	/**
	 * Adds the Console to Eclipse Console Manager (if not already added)
	 */
	public void addToConsoleManager() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();

		// Adding the same instance twice would list it twice in the manager, so presence is
		// checked by identity first.
		if (!existsInConsoleManager()) {
			manager.addConsoles(new IConsole[] { this });
		}
	}

	/**
	 * Removes the console from Eclipse Console Manager
	 */
	public void removeFromConsoleManager() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();

		manager.removeConsoles(new IConsole[] { this });
	}

	/**
	 * Adds the console to Eclipse Console Manager (if not already added) and shows it in the Eclipse Console view.
	 */
	public void show() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		// The console must be registered before the view is asked to show it.
		addToConsoleManager();
		manager.showConsoleView(this);
	}

	/**
	 * @return the messageConsoleStream
	 */
	public MessageConsoleStream getMessageConsoleStream() {
		return messageConsoleStream;
	}

	/**
	 * @return true if the Console is attached to Eclipse Console Manager, false otherwise
	 */
	public boolean existsInConsoleManager() {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();

		IConsole[] existingConsoles = manager.getConsoles();
		for (IConsole console : existingConsoles) {
			// Identity, not equals, decides membership, so another console with the same name does
			// not count.
			if (this == console) {
				return true;
			}
		}
		return false;
	}

}
