package com.fenreren.eclipse.plugin.easyant4e.eclipse;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;

/**
 * Exception throwed on EasyAnt/Eclipse interaction problem.
 */
public class EasyAnt4EclipseException extends Exception {

    /**
     * Create an instance of exception with context.
     *
     * @param message
     *            The error message.
     * @param cause
     *            The cause exception.
     */
    public EasyAnt4EclipseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Register the current exception to LOG.
     *
     * @param status
     *            The log status (warning, error).
     * @param preMsg
     *            A message pre-pended to error message.
     */
    public void log(int status, String preMsg) {
        // A null prefix is treated as empty so the logged text never starts with "null".
        String pre = preMsg == null ? "" : preMsg; //$NON-NLS-1$
        String msg = pre + getMessage();
        // The cause, not this wrapper, is passed to the log.
        EasyAnt4EclipseActivator.log(status, msg, getCause());
    }
}
