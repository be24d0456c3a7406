package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.wizards;

import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui.EasyAnt4EclipsePreferencePage;
import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModule;
import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModuleFinder;
import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.progress.UIJob;

/**
 * Wizard page that collects a destination, the organization, module and revision, and a skeleton.
 * It serves both new-project creation (generateProject true) and skeleton execution in an existing
 * folder. It revalidates on every text Modify event and on every combo selection change.
 */
public class NewEasyAntProjectConfigurationPage extends WizardPage
    implements ISelectionChangedListener, Listener {

  /**
   * Apache organization for Easyant.
   */
  private static final String EASYANT_APACHE_SKELETON_ORGANIZATION = "org.apache.easyant.skeletons";

  /**
   * IS2T organization for Easyant.
   */
  private static final String EASYANT_IS2T_SKELETON_ORGANIZATION = "com.fenreren.easyant.skeletons";

  /**
   * Widget data key, set on a text field once the user types in it. After that, synchronizeTexts
   * no longer overwrites that field.
   */
  private static final String KEY_TOUCHED = "bravetor.text.touched";
  
  /**
   * Skeleton organization.
   */
  private final List<String> skeletonOrganizations;

  /**
   * The {@link Composite} that contains all the components of this page.
   */
  private Composite container;

  /**
   * The UI component where the user write the project name.
   */
  private Text txtDestination;

  /**
   * Allows to define the EasyAnt organization name of the registered project.
   */
  private Text txtOrganizationName;

  /**
   * Allows to define the EasyAnt module name of the registered project.
   */
  private Text txtModuleName;

  /**
   * Allows to define the EasyAnt revision name of the registered project.
   */
  private Text txtRevisionName;

  /**
   * Allows to define the skeleton to retrieve for the newly project creation.
   */
  private ComboViewer skeletons;

  /**
   * Shows the state of the skeleton retrieval and the number of skeletons found.
   */
  private Label foundSkeletons;

  /**
   * Flag telling whether the page creates a new project or targets an existing directory.
   */
  private final boolean generateProject;

  /**
   * Used only when generateProject is false. If it is set before createControl, the destination
   * field is prefilled with its full path.
   */
  private IContainer targetDir;

  /**
   * Rebuilt on each checkPage. It always starts with an OK entry, so getMostSevereStatus never
   * sees an empty list.
   */
  List<IStatus> pageStatuses;

  /**
   * Maps each text field to its bare label (without " :"), for messages such as "Organization is
   * empty.".
   */
  private final Map<Text, String> textMapping;

  /**
   * Default constructor. Creates the page to generate a project using the EasyAnt Skeletons.
   */
  public NewEasyAntProjectConfigurationPage() {
    this(true, Messages.NewEasyAntProjectPageTitle,
        Messages.NewEasyAntProjectPageDescription);
  }

  /**
   * Constructor with custom messages. Allows to reuse the page as a skeleton execution page.
   *
   * @param generateProject
   *          <code>true</code> if it is used for new project wizard creation, <code>false</code> if the page should
   *          target resource location for skeleton execution.
   * @noreference for internal usage
   */
  public NewEasyAntProjectConfigurationPage(boolean generateProject, String pageName,
      String pageDescription) {
    super(pageName);
    setTitle(pageName);
    setDescription(pageDescription);
    this.generateProject = generateProject;
    this.textMapping = new HashMap<>();
    this.pageStatuses = new ArrayList<IStatus>();
    this.skeletonOrganizations = new ArrayList<String>();
    // Skeletons are listed from both organizations, in this order.
    skeletonOrganizations.add(EASYANT_APACHE_SKELETON_ORGANIZATION);
    skeletonOrganizations.add(EASYANT_IS2T_SKELETON_ORGANIZATION);
  }

  @Override
  public void createControl(Composite parent) {
    container = new Composite(parent, SWT.NULL);
    GridLayout layout = new GridLayout(2, false);
    GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
    container.setLayout(layout);
    container.setLayoutData(gridData);

    // In generate mode the destination field is the master: typing in it fills organization and
    // module. Otherwise the destination is a disabled field filled only from the Workspace dialog
    // or from targetDir.
    if (this.generateProject) {
      txtDestination = createTextField("Project name", "", true);
    } else {
      createLabel("Target dir :");
      
      // The nested composite keeps the field and its button in one cell of the two-column grid.
      // Because the field is not a direct child of container, checkPage's empty-text scan does not
      // include it; checkPage checks the chosen target dir instead.
      Composite composite = new Composite(container, SWT.NONE);
      GridLayout lyt = new GridLayout(2, false);
      lyt.marginWidth = 0;
      lyt.marginHeight = 0;
      composite.setLayout(lyt);
      gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
      composite.setLayoutData(gridData);
      txtDestination = new Text(composite, SWT.BORDER | SWT.SINGLE);
      if (targetDir != null) {
        this.txtDestination.setText(targetDir.getFullPath().toString());
      }
      txtDestination.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
      txtDestination.setEnabled(false);
      
      Button browseProject = new Button(composite, SWT.NONE);
      browseProject.setText("Workspace...");
      browseProject.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          NewEasyAntProjectConfigurationPage.this.selectInProject();
        }
      });      
    }
    
    this.txtOrganizationName = createTextField("Organization", "", false);
    this.txtModuleName  = createTextField("Module", "", false);
    // Prefilled so the revision passes the empty check before the user edits anything.
    this.txtRevisionName  = createTextField("Revision", "0.1.0", false);
    
    this.skeletons = createIvyModuleComboViewer("Skeleton");
    // Replaced by fillSkeletonsViewer when listing succeeds. If listing fails, this text stays.
    this.foundSkeletons = createLabelField("", "Retrieving skeleton list...");
    populateSkeletons();
    
    setControl(container);
    // Only checkPage can mark the page complete, and it runs on the first Modify or selection
    // event.
    setPageComplete(false);
  }

  /**
   * Only containers are offered. On cancel or an empty result, the destination and targetDir are
   * left unchanged.
   */
  private void selectInProject() {

    ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
        getShell(), new WorkbenchLabelProvider(),
        new BaseWorkbenchContentProvider());
    dialog.setTitle("Select a file in the project:");
    dialog.setMessage("Select a file in the project:");
    dialog.addFilter(new ViewerFilter() {
      @Override
      public boolean select(Viewer viewer, Object parentElement, Object element) {
        return element instanceof IContainer;
      }
    });
    dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
    dialog.open();

    Object[] results = dialog.getResult();
    if (results != null && results.length > 0 && results[0] instanceof IResource) {
      IResource resource = ((IResource)results[0]);
      IPath path = resource.getFullPath();
      this.txtDestination.setText(path.toString());
      setTargetDir(resource.getAdapter(IContainer.class));
      checkPage();
    }
  }

  /**
   * Defines the target directory of the project skeleton to execute in the file system.
   *
   * @param target
   *          the existing directory of the workspace.
   * @noreference For internal usage only.
   */
  public void setTargetDir(IContainer target) {
    this.targetDir = target;
  }

  @Override
  public void handleEvent(Event e) {
    checkPage();
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    checkPage();
  }

  /**
   * Returns the target directory of the project skeleton to execute.
   *
   * @return the target directory.
   * @noreference For internal usage only.
   */
  public IContainer getTargetDir() {
    return targetDir;
  }

  /**
   * @return the name of the created project.
   * @noreference For internal usage only.
   */
  public String getProjectName() {
    return txtDestination.getText();
  }

  /**
   * @return the Organization registered for the EasyAnt project.
   * @noreference For internal usage only.
   */
  public String getProjectOrganization() {
    return txtOrganizationName.getText();
  }

  /**
   * @return the Module name registered for the EasyAnt project.
   * @noreference For internal usage only.
   */
  public String getProjectModule() {
    return txtModuleName.getText();
  }

  /**
   * @return the Revision registered for the EasyAnt project.
   * @noreference For internal usage only.
   */
  public String getProjectRevision() {
    return txtRevisionName.getText();
  }

  /**
   * @return the {@link IvyModule} of the selected skeleton to execute or retrieve.
   * @noreference For internal usage only.
   */
  public IvyModule getSkeletonModule() {
    IStructuredSelection selection = (IStructuredSelection) skeletons.getSelection();
    return (IvyModule) selection.getFirstElement();
  }

  /**
   * Validation rules: every Text directly in container must be non-blank after trimming. In
   * generate mode the name must not match an existing workspace resource; otherwise a target dir
   * must be chosen. A skeleton must be selected. For example, an organization of "  " gives
   * "Organization is empty.".
   */
  private void checkPage() {
    this.pageStatuses.clear();
    this.pageStatuses.add(new Status(IStatus.OK, "not_used", ""));
    for (Control control : container.getChildren()) {
      // Labels and the combo control are skipped.
      if (Text.class.isAssignableFrom(control.getClass())) {
        Text txtField = (Text) control;
        String textValue = txtField.getText().trim();
        if (textValue.isEmpty()) {
          this.pageStatuses.add(new Status(IStatus.ERROR, "not_used", this.textMapping
              .get(txtField) + " is empty."));
        }
      }
    }

    if (this.generateProject) {
      String projectName = this.txtDestination.getText().trim();
      // exists matches any resource at that workspace path; for example, "demo" is rejected when
      // project /demo exists.
      if (!projectName.isEmpty() && ResourcesPlugin
              .getWorkspace().getRoot().exists(Path.fromOSString(projectName))) {
        this.pageStatuses
            .add(new Status(IStatus.ERROR, "not_used", "Project already exists."));
      }
    } else if (this.targetDir == null) {
      this.pageStatuses.add(new Status(IStatus.ERROR, "not_used", "Target dir is empty."));
    }

    IStructuredSelection selection = (IStructuredSelection) skeletons.getSelection();
    if (selection.isEmpty()) {
      this.pageStatuses.add(
          new Status(IStatus.ERROR, "not_used", "There is no selected skeleton."));
    }
    updatePageStatus();
  }

  /**
   * OK, INFO and WARNING leave the page completable; any other severity blocks it. An empty
   * message becomes null so no blank message line is shown.
   */
  private void updatePageStatus() {
    IStatus mostSevereStatus = getMostSevereStatus();
    String message = mostSevereStatus.getMessage();
    if (message.isEmpty()) {
      message = null;
    }
    switch (mostSevereStatus.getSeverity()) {
    case IStatus.OK:
      setErrorMessage(null);
      setMessage(message);
      setPageComplete(true);
      break;
    case IStatus.INFO:
      setErrorMessage(null);
      setMessage(message, IStatus.INFO);
      setPageComplete(true);
      break;
    case IStatus.WARNING:
      setErrorMessage(null);
      setMessage(message, IStatus.WARNING);
      setPageComplete(true);
      break;
    default:
      setErrorMessage(message);
      setMessage(null);
      setPageComplete(false);
    }
    // Requires the page to be attached to a wizard with a container. This runs on every keystroke.
    getWizard().getContainer().updateButtons();
  }

  /**
   * The strict comparison keeps the first status of equal severity. So with organization and
   * module both empty, the message is "Organization is empty.".
   */
  private IStatus getMostSevereStatus() {
    IStatus mostSevereStatus = null;
    for (IStatus status : this.pageStatuses) {
      if (mostSevereStatus == null
          || mostSevereStatus.getSeverity() < status.getSeverity()) {
        mostSevereStatus = status;
      }
    }
    return mostSevereStatus;
  }

  /**
   * Listing goes through Ivy in a background job. A ParseException or IOException for either
   * organization aborts the whole listing, so no partial list is shown.
   */
  private void populateSkeletons() {

    Job listSkeletons = new Job("Easyant-Skeleton-Retrieval") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          List<IvyModule> allModules = new ArrayList<IvyModule>();
          for (String org : skeletonOrganizations) {
            List<String> modules =
                IvyModuleFinder.listModules(EasyAnt4EclipsePreferencePage.getEasyAntIvySettingsPreference(), org);
            for (String mod : modules) {
              allModules.add(new IvyModule(org, mod));
            }
          }
          fillSkeletonsViewer(allModules);
          return Status.OK_STATUS;
        } catch (ParseException | IOException e) {
          return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e",
              e.getMessage(), e);
        }
      }
    };
    listSkeletons.schedule();
  }

  private void fillSkeletonsViewer(List<IvyModule> modulesArray) {
    // Widgets are updated in a UIJob because SWT widgets may only be touched on the UI thread.
    UIJob fillSkeletons = new UIJob("List Skeletons") {
      @Override
      public IStatus runInUIThread(IProgressMonitor monitor) {
        skeletons.setInput(modulesArray);
        foundSkeletons.setText(modulesArray.size() + " skeleton(s) found.");
        return Status.OK_STATUS;
      }
    };
    fillSkeletons.schedule();
  }

  private Label createLabelField(String label, String text) {
    createLabel(label);
    Label labelField = new Label(container, SWT.HORIZONTAL);
    labelField.setText(text);
    GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
    labelField.setLayoutData(gridData);
    return labelField;
  }

  private Text createTextField(String label, String text, boolean master) {
    createLabel(label + " :");
    Text textField = new Text(container, SWT.BORDER | SWT.SINGLE);
    textField.setText(text);
    GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
    textField.setLayoutData(gridData);
    // Key up: the master field updates the others, any other field is marked as edited by the user
    textField.addListener(SWT.KeyUp, (e) -> {
      if (master)
        synchronizeTexts();
      else
        touch(textField);
    });
    // Modify: revalidate the page
    textField.addListener(SWT.Modify, this);
    this.textMapping.put(textField, label);
    return textField;
  }

  private ComboViewer createIvyModuleComboViewer(String label) {
    createLabel(label + " :");
    ComboViewer comboViewer = new ComboViewer(container, SWT.READ_ONLY);
    GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
    comboViewer.getControl().setLayoutData(gridData);
    comboViewer.setContentProvider(ArrayContentProvider.getInstance());
    // Sorted and labelled by module name only, so equal module names from both organizations look
    // identical.
    comboViewer.setComparator(new ViewerComparator() {
      @Override
      public int compare(Viewer viewer, Object e1, Object e2) {
        return ((IvyModule)e1).getModule().compareTo(((IvyModule)e2).getModule());
      }
    });
    comboViewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        return ((IvyModule)element).getModule();
      }
    });
    comboViewer.addSelectionChangedListener(this);
    return comboViewer;
  }

  private void createLabel(String label) {
    Label labelField = new Label(container, SWT.HORIZONTAL);
    labelField.setText(label);
  }
  
  /**
   * Derives organization and module from the destination by splitting at the last dot.
   * "com.example.app" gives organization "com_example" and module "app". With no dot, both get the
   * whole name. Disallowed characters, dots included, become '_'. Fields the user has already
   * typed in are left alone, and each setText here fires Modify, which revalidates the page.
   */
  private void synchronizeTexts() {
    String newContent = this.txtDestination.getText();
    String newModule, newOrg;
    int lastDot = newContent.lastIndexOf('.');
    if (lastDot < 0) {
      newModule = newContent;
      newOrg = newContent;
    } else {
      newOrg = newContent.substring(0, lastDot);
      newModule = newContent.substring(lastDot+1);
    }
    String unallowedCharacters = "[^a-zA-Z0-9-_]";
    if (this.txtOrganizationName.getData(KEY_TOUCHED) == null) {
      txtOrganizationName.setText(newOrg.replaceAll(unallowedCharacters, "_"));
    }
    if (this.txtModuleName.getData(KEY_TOUCHED) == null) {
      txtModuleName.setText(newModule.replaceAll(unallowedCharacters, "_"));
    }
  }

  /**
   * The mark is never cleared, so a touched field stays under user control for the life of the
   * page.
   */
  private void touch(final Control control) {
    if (control.getData(KEY_TOUCHED) == null) {
      control.setData(KEY_TOUCHED, Boolean.TRUE);
    }
  }
}
