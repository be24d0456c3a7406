package com.fenreren.eclipse.plugin.easyant4e.eclipse;

import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.console.EasyAnt4EclipseConsole;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.console.EasyAnt4EclipseConsoleErrorLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Unique access to EasyAnt console for a project.
 */
public class EasyAnt4EclipseConsoleHelper {

    /**
     * List of all consoles created per Eclipse project.
     */
    private static final Map<IProject, EasyAnt4EclipseConsole> CONSOLES = new HashMap<IProject, EasyAnt4EclipseConsole>();

    /**
     * Private constructor to prevent instantiation.
     */
    private EasyAnt4EclipseConsoleHelper() {
    }

    /**
     * Get console for project.
     *
     * @param project
     *            The project console
     * @return The corresponding console
     */
    public static EasyAnt4EclipseConsole getConsole(IProject project) {
        // All map access is synchronized on the map itself so concurrent callers share one console
        // per project.
        synchronized (EasyAnt4EclipseConsoleHelper.CONSOLES) {
            EasyAnt4EclipseConsole cons = EasyAnt4EclipseConsoleHelper.CONSOLES.get(project);
            // Consoles are created lazily and cached; every per-project method below goes through
            // this and may therefore create one.
            if (cons == null) {
                cons = new EasyAnt4EclipseConsole(String.format("'%s' EasyAnt Console", project.getName())); //$NON-NLS-1$
                EasyAnt4EclipseConsoleHelper.CONSOLES.put(project, cons);
            }
            return cons;
        }
    }

    /**
     * Remove the closed consoles from our manager
     */
    public static void removeClosedConsoles() {
        synchronized (EasyAnt4EclipseConsoleHelper.CONSOLES) {
            Set<IProject> keySet = EasyAnt4EclipseConsoleHelper.CONSOLES.keySet();
            // Removal goes through the key-set iterator, the only way to delete entries while
            // iterating a HashMap.
            for (Iterator<IProject> it = keySet.iterator(); it.hasNext();) {
                IProject iProject = it.next();
                EasyAnt4EclipseConsole console = EasyAnt4EclipseConsoleHelper.CONSOLES.get(iProject);
                // Consoles no longer registered with the Eclipse console manager are forgotten;
                // the next getConsole call creates a fresh one.
                if ((console != null) && !console.existsInConsoleManager()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Adds the console to console manager defined in Eclipse.
     *
     * @param project
     *            The project for which we want to add the console
     */
    public static void addToConsoleManager(IProject project) {
        // Creates the console first if the project had none yet.
        EasyAnt4EclipseConsoleHelper.getConsole(project).addToConsoleManager();
    }

    /**
     * Removes the console from console manager defined in Eclipse.
     *
     * @param project
     *            The project for which we want to remove the console
     */
    public static void removeFromConsoleManager(IProject project) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).removeFromConsoleManager();
    }

    /**
     * Show the console of a specific project.
     *
     * @param project
     *            the project
     */
    public static void showConsole(IProject project) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).show();
    }

    /**
     * Clear a project's console
     *
     * @param project
     *            the project
     */
    public static void clear(IProject project) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).clearConsole();
    }

    /**
     * Log an info on all consoles.
     *
     * @param message
     *            The message to display.
     */
    public static final void logInfoOnAllConsoles(String message) {
        EasyAnt4EclipseConsoleHelper.logOnAllConsols(EasyAnt4EclipseConsoleErrorLevel.INFO, message);
    }

    /**
     * Log a warning on all consoles.
     *
     * @param message
     *            The message to display.
     */
    public static final void logWarningOnAllConsoles(String message) {
        EasyAnt4EclipseConsoleHelper.logOnAllConsols(EasyAnt4EclipseConsoleErrorLevel.WARNING, message);
    }

    /**
     * Log an error on all consoles.
     *
     * @param message
     *            The message to display.
     */
    public static final void logErrorOnAllConsoles(String message) {
        EasyAnt4EclipseConsoleHelper.logOnAllConsols(EasyAnt4EclipseConsoleErrorLevel.ERROR, message);
    }

    /**
     * Print the provided <code>String</code> on the project console.
     *
     * @param project
     *            The project.
     * @param message
     *            The message to display.
     */
    public static final void print(IProject project, String message) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).print(message);
    }

    /**
     * Print the provided <code>String</code> on the project console with a new
     * line character at the end of message.
     *
     * @param project
     *            The project.
     * @param message
     *            The message to display.
     */
    public static final void println(IProject project, String message) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).println(message);
    }

    /**
     * Log an info on the project console.
     *
     * @param project
     *            The project.
     * @param message
     *            The message to display.
     */
    public static final void logInfo(IProject project, String message) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).log(EasyAnt4EclipseConsoleErrorLevel.INFO, message);
    }

    /**
     * Log a warning on the project console.
     *
     * @param project
     *            The project.
     * @param message
     *            The message to display.
     */
    public static final void logWarning(IProject project, String message) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).log(EasyAnt4EclipseConsoleErrorLevel.WARNING, message);
    }

    /**
     * Log an error on the project console.
     *
     * @param project
     *            The project.
     * @param message
     *            The message to display.
     */
    public static final void logError(IProject project, String message) {
        EasyAnt4EclipseConsoleHelper.getConsole(project).log(EasyAnt4EclipseConsoleErrorLevel.ERROR, message);
    }

    /**
     * Log a message on all managed consoles specifying the log level.
     *
     * @param level
     *            The level of the message.
     * @param message
     *            The message to log.
     */
    private static final void logOnAllConsols(EasyAnt4EclipseConsoleErrorLevel level, String message) {
        synchronized (EasyAnt4EclipseConsoleHelper.CONSOLES) {
            for (EasyAnt4EclipseConsole cons : EasyAnt4EclipseConsoleHelper.CONSOLES.values()) {
                // Cached consoles that were removed from the console manager are skipped rather
                // than written to.
                if (cons.existsInConsoleManager()) {
                    cons.log(level, message);
                }
            }
        }
    }
}
