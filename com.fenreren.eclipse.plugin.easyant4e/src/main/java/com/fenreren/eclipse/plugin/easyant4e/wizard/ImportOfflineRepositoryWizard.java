/*
 * Runs an offline repository import as an Eclipse import wizard with a single page. The page is
 * created in the constructor and registered in addPages. performFinish reads the chosen repository
 * from that page, builds an ImportOfflineRepositoryAction and runs it inside a
 * ProgressMonitorDialog on the wizard's shell. An action failure is shown in an error dialog and
 * an interrupted run is only logged, and in both cases false is returned, so the wizard stays
 * open.
 */
package com.fenreren.eclipse.plugin.easyant4e.wizard;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ImportOfflineRepositoryAction;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ImportOfflineRepositoryException;
import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;
import com.fenreren.eclipse.plugin.easyant4e.wizard.page.ImportOfflineRepositoryWizardPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard to import the offline repository used for non connected build in
 * BraveTor Studio.
 * 
 * @see ImportOfflineRepositoryAction
 */
public class ImportOfflineRepositoryWizard extends Wizard implements IImportWizard {

	private final ImportOfflineRepositoryWizardPage importPage;

	/**
	 * Constructor
	 */
	public ImportOfflineRepositoryWizard() {
		this.importPage = new ImportOfflineRepositoryWizardPage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		addPage(this.importPage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IImportWizard#init(org.eclipse.ui.IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {

		// create an action with the values of the wizard page
		final ImportOfflineRepositoryAction action = new ImportOfflineRepositoryAction(this.importPage.getOfflineRepository());

		// launch the wizard in a progress monitor
		final ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
		try {
			// The first flag forks the work off the UI thread, and the second makes it
			// non-cancelable, so the dialog's cancel button is disabled.
			pmd.run(true, false, monitor -> {
				try {
					action.run(monitor);
				} catch (ImportOfflineRepositoryException ex) {
					// The runnable may only throw InvocationTargetException or
					// InterruptedException, so the action's checked exception is wrapped here and
					// recovered below through getTargetException.
					throw new InvocationTargetException(ex);
				}
			});
			// Reached only when the action completed without throwing, which lets the wizard
			// close.
			return true;
		} catch (InvocationTargetException e) {
			// Both the status message and its cause come from the wrapped exception, so the dialog
			// details show the action's own error text.
			final IStatus status = new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getTargetException() //$NON-NLS-1$
					.getMessage(), e.getTargetException());
			ErrorDialog.openError(getShell(), getWindowTitle(),
					Messages.ImportOfflineRepositoryWizard_ImportError, status);
		} catch (InterruptedException e) {
			EasyAnt4EclipseActivator.logWarn(e.getMessage());
		}
		return false;
	}
}
