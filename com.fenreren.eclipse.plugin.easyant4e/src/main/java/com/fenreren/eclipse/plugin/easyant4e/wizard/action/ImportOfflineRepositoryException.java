/*
 * Checked exception that ImportOfflineRepositoryAction.run throws to wrap an IOException from
 * creating directories, copying or unzipping, keeping its message and cause;
 * ImportOfflineRepositoryActionWrapper rethrows it as an InvocationTargetException.
 */
package com.fenreren.eclipse.plugin.easyant4e.wizard.action;

/**
 * Exception thrown if an error occurs on {@link ImportOfflineRepositoryAction}.
 */
public class ImportOfflineRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImportOfflineRepositoryException() {
		super();
	}

	/**
	 * Lets a caller turn off suppressed exceptions and stack-trace capture.
	 */
	public ImportOfflineRepositoryException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ImportOfflineRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImportOfflineRepositoryException(String message) {
		super(message);
	}

	public ImportOfflineRepositoryException(Throwable cause) {
		super(cause);
	}

}
