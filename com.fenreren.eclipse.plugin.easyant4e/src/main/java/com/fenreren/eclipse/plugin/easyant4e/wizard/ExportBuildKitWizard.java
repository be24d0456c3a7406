package com.fenreren.eclipse.plugin.easyant4e.wizard;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ExportBuildKitAction;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ExportBuildKitException;
import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;
import com.fenreren.eclipse.plugin.easyant4e.wizard.page.ExportBuildKitWizardPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard to export the build environment to be used with the build in
 * BRAVETOR Studio.
 * <p>
 * This wizard expects a directory to save the build kit files.
 * </p>
 * 
 * @see ExportBuildKitAction
 */
public class ExportBuildKitWizard extends Wizard implements IExportWizard {

	private final ExportBuildKitWizardPage kitPage;

	/**
	 * Constructor
	 */
	public ExportBuildKitWizard() {
		this.kitPage = new ExportBuildKitWizardPage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IExportWizard#init(org.eclipse.ui.IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		addPage(this.kitPage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {

		// create an action with the values of the wizard page
		final ExportBuildKitAction action = new ExportBuildKitAction(this.kitPage.getTargetDirectory());

		// launch the wizard in a progress monitor
		final ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
		try {
			// The runnable is forked off the UI thread and cannot be cancelled; an action failure
			// is wrapped so it reaches the InvocationTargetException handler below.
			pmd.run(true, false, monitor -> {
				try {
					action.run(monitor);
				} catch (ExportBuildKitException ex) {
					throw new InvocationTargetException(ex);
				}
			});
			// Closes the wizard only when the whole export ran without an exception.
			return true;
		} catch (InvocationTargetException e) {
			// The status carries the wrapped action exception as message and cause, so the
			// dialog's details show the original failure.
			final IStatus status = new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getTargetException() //$NON-NLS-1$
					.getMessage(), e.getTargetException());
			ErrorDialog.openError(getShell(), getWindowTitle(),
					Messages.ExportBuildKitWizard_ExportErrorMessage, status);
		} catch (InterruptedException e) {
			// An interruption is only logged; the wizard stays open because false is returned.
			EasyAnt4EclipseActivator.logWarn(e.getMessage());
		}
		// Returning false keeps the wizard open after an error so the user can pick another
		// directory.
		return false;
	}
}
