/*
 * Runs an EasyAnt skeleton into an existing workspace folder or project rather than creating a new
 * project. init remembers a single selected container, addPages passes it to a configuration page
 * built in target-directory mode, and performFinish sends the page's target dir, organization,
 * module, revision and skeleton to the skeleton helper. The workbench calls init before addPages,
 * which is what lets the default reach the page.
 */
package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.wizards;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseSkeletonHelper;
import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModule;

import org.eclipse.core.resources.IContainer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewEasyAntSkeletonWizard extends Wizard implements INewWizard {

  private static final String PAGE_NAME = "Skeleton configuration";

  private static final String PAGE_DESCRIPTION = "Configure your EasyAnt skeleton.";

  private static final String WINDOW_TITLE = "Execute an EasyAnt skeleton";

  private NewEasyAntProjectConfigurationPage newEasyAntProjectConfigurationPage;

  private IContainer defaultTargetDir;

  /**
   * Default constructor.
   */
  public NewEasyAntSkeletonWizard() {
    super();
    setWindowTitle(NewEasyAntSkeletonWizard.WINDOW_TITLE);
    setDefaultPageImageDescriptor(EasyAnt4EclipseActivator.getDefault()
        .getImageRegistry().getDescriptor("easyant_logo_small"));
  }

  @Override
  public void addPages() {
    super.addPages();
    this.newEasyAntProjectConfigurationPage = new NewEasyAntProjectConfigurationPage(false,
        PAGE_NAME, PAGE_DESCRIPTION);
    addPage(this.newEasyAntProjectConfigurationPage);
    // Setting the target before the page builds its controls lets createControl show its path in
    // the disabled field. The page still starts incomplete until an edit or selection triggers
    // validation.
    if (defaultTargetDir != null) {
      newEasyAntProjectConfigurationPage.setTargetDir(defaultTargetDir);
    }
  }

  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    // Only a one-element selection that is a container becomes the default. Selecting a file, or
    // two folders, leaves the user to pick one with the browse button.
    if (selection.size() == 1) {
      Object element = selection.getFirstElement();
      if (element instanceof IContainer) {
        this.defaultTargetDir = (IContainer)element;
      }
    }
  }

  @Override
  public boolean performFinish() {

    // The target comes from the page, so it is either the default from init or one chosen in the
    // browse dialog.
    IContainer targetDir = this.newEasyAntProjectConfigurationPage.getTargetDir();
    String projectOrg = newEasyAntProjectConfigurationPage.getProjectOrganization();
    String projectMod = newEasyAntProjectConfigurationPage.getProjectModule();
    String projectRev = newEasyAntProjectConfigurationPage.getProjectRevision();
    IvyModule skeleton = newEasyAntProjectConfigurationPage.getSkeletonModule();
    
    EasyAnt4EclipseSkeletonHelper.executeSkeleton(skeleton, targetDir, projectOrg, projectMod, projectRev, null);

    return true;
  }
}
