/*
 * Offers a single-page new-project wizard: addPages creates the configuration page in
 * project-generation mode, and performFinish reads the name, organization, module, revision and
 * chosen skeleton back from that page and hands them to the skeleton helper to create the project.
 * addPages must run before performFinish, since it is what sets the page field.
 */
package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.wizards;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseSkeletonHelper;
import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModule;
import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewEasyAntProjectWizard extends Wizard implements INewWizard {

  private NewEasyAntProjectConfigurationPage newEasyAntProjectConfigurationPage;

  /**
   * Default constructor.
   */
  public NewEasyAntProjectWizard() {
    super();
    setWindowTitle(Messages.NewEasyAntProjectTitle);
    setDefaultPageImageDescriptor(EasyAnt4EclipseActivator.getDefault()
        .getImageRegistry().getDescriptor("newmod_wizban"));
  }

  @Override
  public void addPages() {
    super.addPages();
    // The no-argument constructor puts the page in generation mode, so its first field is the
    // project name, checked against existing workspace resources.
    this.newEasyAntProjectConfigurationPage = new NewEasyAntProjectConfigurationPage();
    addPage(this.newEasyAntProjectConfigurationPage);
  }

  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    // Not used
  }

  @Override
  public boolean performFinish() {

    String projectName = newEasyAntProjectConfigurationPage.getProjectName();
    String projectOrg = newEasyAntProjectConfigurationPage.getProjectOrganization();
    String projectMod = newEasyAntProjectConfigurationPage.getProjectModule();
    String projectRev = newEasyAntProjectConfigurationPage.getProjectRevision();
    IvyModule skeleton = newEasyAntProjectConfigurationPage.getSkeletonModule();

    EasyAnt4EclipseSkeletonHelper.createProject(skeleton, projectName, projectOrg, projectMod, projectRev, null);

    // The wizard closes once createProject returns, whatever that call did.
    return true;
  }
}
