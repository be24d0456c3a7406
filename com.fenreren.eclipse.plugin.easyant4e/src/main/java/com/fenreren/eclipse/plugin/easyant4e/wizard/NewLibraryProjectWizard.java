/*
 * Creates a new library project from a fixed skeleton module through a one-page new-project
 * wizard. The page collects the project name, organisation, module and revision. performFinish
 * passes these values to EasyAnt4EclipseSkeletonHelper.createProject together with the skeleton's
 * coordinates. It also passes them as a map of properties keyed under the bravetor.javalib.
 * prefix. The page is only built in addPages, so performFinish relies on that call having happened
 * first.
 */
package com.fenreren.eclipse.plugin.easyant4e.wizard;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseSkeletonHelper;
import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;
import com.fenreren.eclipse.plugin.easyant4e.wizard.page.NewModuleConfigurationPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewLibraryProjectWizard extends Wizard implements INewWizard {
	
	// Hardcoded id of skeleton project
	private static final String SKELETON_ORG = "com.fenreren.easyant.skeletons";
	private static final String SKELETON_MOD = "bravetor-javalib";
	/**
	 * In Ivy's dynamic revision syntax, "+" matches the latest available revision of the skeleton
	 * module.
	 */
	private static final String SKELETON_REV = "+";
	
	// Constant strings to be used in skeleton project
	private static final String LIB_PREFIX 	  = "bravetor.javalib.";
	/**
	 * Each key is LIB_PREFIX plus a suffix; for example, LIB_MODULE is "bravetor.javalib.module".
	 */
	private static final String LIB_PROJECT 	= LIB_PREFIX + "project.name";
	private static final String LIB_ORGANISATION 	= LIB_PREFIX + "organisation";
	private static final String LIB_MODULE 	= LIB_PREFIX + "module";
	private static final String LIB_REVISION 	= LIB_PREFIX + "version";
	
	// Fields used for the new configuration page
	private NewModuleConfigurationPage newLibraryProjectWizardPage;
	
	/**
	 * The title and banner image are set before any page exists. The banner is looked up in the
	 * activator's image registry under the key newlib_wizban.
	 */
	public NewLibraryProjectWizard() {
	    setWindowTitle(Messages.NewAddonLibraryProjectTitle);
	    setDefaultPageImageDescriptor(EasyAnt4EclipseActivator.getDefault().getImageRegistry().getDescriptor("newlib_wizban")); //$NON-NLS-1$
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		super.addPages();

		// Create each page
		newLibraryProjectWizardPage = new NewModuleConfigurationPage("Add-On Library"); //$NON-NLS-1$
	
		// Add each page to this wizard
		addPage(newLibraryProjectWizardPage);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench,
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
	  
	  // read attributes of the wizard page
	  final String projectName = newLibraryProjectWizardPage.getProjectName();
	  final String projectOrg = newLibraryProjectWizardPage.getProjectOrganization();
	  final String projectMod = newLibraryProjectWizardPage.getProjectModule();
	  final String projectRev = newLibraryProjectWizardPage.getProjectRevision();
	  
	  // The four keys are distinct, so each put adds its own entry even when two page values are
	  // equal.
	  final Map<String, String> otherProperties = new HashMap<>();
	  otherProperties.put(LIB_PROJECT, projectName);
	  otherProperties.put(LIB_ORGANISATION, projectOrg);
	  otherProperties.put(LIB_MODULE, projectMod);
	  otherProperties.put(LIB_REVISION, projectRev);
	  
	  // Launch creation of project from skeleton
      EasyAnt4EclipseSkeletonHelper.createProject(
          SKELETON_ORG, SKELETON_MOD, SKELETON_REV, 
          projectName, projectOrg, projectMod, projectRev, 
          otherProperties);

      // Returns true so the wizard closes once createProject has returned.
      return true;
	}
	
}
