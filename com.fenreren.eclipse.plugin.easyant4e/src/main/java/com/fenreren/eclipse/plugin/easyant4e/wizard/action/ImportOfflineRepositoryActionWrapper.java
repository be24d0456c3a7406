package com.fenreren.eclipse.plugin.easyant4e.wizard.action;

import com.fenreren.bravetor.workbench.std.import_.IImportFileAction;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wrapper used by an extension point.
 * <p>
 * This extension is used by the <u>ImportOfflineRepositoryWizardPage</u> to import an Ivy
 * <u>offline</u> repository.
 *
 */
public class ImportOfflineRepositoryActionWrapper implements IImportFileAction {

	@Override
	public void doImport(File directory, IProgressMonitor progressMonitor) throws InvocationTargetException {
		// The file is passed through whether it is a directory or a zip. run() picks the handling
		// from the file type.
		try {
			new ImportOfflineRepositoryAction(directory.toPath()).run(progressMonitor);
		} catch (ImportOfflineRepositoryException ex) {
			// This matches the IImportFileAction contract, which declares only
			// InvocationTargetException. The original exception is kept as the cause.
			throw new InvocationTargetException(ex);
		}
	}
}
