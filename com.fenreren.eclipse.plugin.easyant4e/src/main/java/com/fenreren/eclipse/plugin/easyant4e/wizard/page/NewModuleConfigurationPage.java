/*
 * Collects a project name or a workspace target folder, plus organization, module and revision for
 * a new module, and keeps the wizard buttons in step with that input. Each Modify event on a
 * field, and each selection change, runs checkPage, which rebuilds pageStatuses from scratch and
 * passes the most severe entry to updatePageStatus for the message and completion flag. In project
 * mode, key releases in the project-name field split it at the last dot to prefill organization
 * and module, until the user types in those fields directly. textMapping links each field to its
 * label for error messages.
 */
package com.fenreren.eclipse.plugin.easyant4e.wizard.page;

import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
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

/**
 * A wizard page to create new project.
 */
public class NewModuleConfigurationPage extends WizardPage implements ISelectionChangedListener, Listener {

	/**
	 * Substituted into the title and description patterns by the one-argument constructor.
	 */
	private static final String DEFAULT_MODULE_DESCRIPTION = "Module";

	/**
	 * Widget data key marking organization or module fields the user has typed in, which stops
	 * synchronizeTexts from overwriting them.
	 */
	private static final String KEY_TOUCHED = "bravetor.text.touched";

	private Composite container;

	private Text txtDestination;

	private Text txtOrganizationName;

	private Text txtModuleName;

	private Text txtRevisionName;

	/**
	 * True shows an editable project-name field; false shows a read-only target-folder field
	 * filled through the workspace browser.
	 */
	private final boolean generateProject;

	/**
	 * Read when createControl runs, so setTargetDir must be called before then for the field to
	 * show a preset folder; checkPage requires it to be non-null in target-dir mode.
	 */
	private IContainer targetDir;

	/**
	 * Rebuilt on every checkPage and always seeded with an OK entry, so the severity scan has a
	 * result.
	 */
	List<IStatus> pageStatuses;

	/**
	 * Maps each field made by createTextField to its label, used to word the "X is empty." errors.
	 */
	private final Map<Text, String> textMapping;

	/**
	 * Constructs a new instance of the {@link NewModuleConfigurationPage} class.
	 *
	 * Works in "Module" mode.
	 */
	public NewModuleConfigurationPage() {
		this(DEFAULT_MODULE_DESCRIPTION);
	}

	public NewModuleConfigurationPage(String moduleDescription) {
		this(true, //
				MessageFormat.format(Messages.NewModulePageTitle, moduleDescription),
				MessageFormat.format(Messages.NewModulePageDescription, moduleDescription));
	}


	/**
	 * The page name doubles as its title.
	 */
	public NewModuleConfigurationPage(boolean generateProject, String pageName, String pageDescription) {
		super(pageName);
		setTitle(pageName);
		setDescription(pageDescription);

		this.generateProject = generateProject;

		this.textMapping = new HashMap<>();
		this.pageStatuses = new ArrayList<>();
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(2, false);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);

		container.setLayout(layout);
		container.setLayoutData(gridData);

		// Fist line
		if (generateProject) {
			this.txtDestination = createTextField("Project name", "", true);
		} else {
			// Text field for destination.
			createLabel("Target dir :");

			Composite composite = new Composite(container, SWT.NONE);
			{
				GridLayout lyt = new GridLayout(2, false);
				lyt.marginWidth = 0;
				lyt.marginHeight = 0;
				composite.setLayout(lyt);
				composite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
			}
			this.txtDestination = new Text(composite, SWT.BORDER | SWT.SINGLE);
			// Prefills from a target set before the controls are built.
			if(targetDir != null) {
				txtDestination.setText(targetDir.getFullPath().toString());
			}
			this.txtDestination.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
			// Disabled so the path can only change through the workspace browser, which also sets
			// targetDir.
			this.txtDestination.setEnabled(false);

			Button browseProject = new Button(composite, SWT.NONE);
			browseProject.setText("Workspace...");
			browseProject.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					selectInProject();
				}
			});
		}

		// Second line
		this.txtOrganizationName = createTextField("Organization", "", false);

		// Third line
		this.txtModuleName = createTextField("Module", "", false);

		// Fourth line
		this.txtRevisionName = createTextField("Revision", "0.1.0", false);


		// The revision default was set before the Modify listener existed, so no check runs until
		// the first edit or browse.
		setControl(container);
		// Initialize the page as invalid.
		setPageComplete(false);
	}

	/**
	 * Opens a workspace tree limited to containers; the first chosen resource sets both the shown
	 * path and targetDir, then the page is rechecked.
	 */
	private void selectInProject() {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(),
				new BaseWorkbenchContentProvider());

		dialog.setTitle("Select a file in the project:");
		dialog.setMessage("Select a file in the project:");
		dialog.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {

				return element instanceof IContainer;
			}
		});

		// Add resources to the dialog.
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());

		// Open the dialog.
		dialog.open();

		// Handle result.
		Object[] results = dialog.getResult();
		// getResult is null when the dialog is cancelled, so nothing changes then.
		if (results != null && results.length > 0 && results[0] instanceof IResource) {

			IResource resource = (IResource) results[0];
			IPath path = resource.getFullPath();

			// Set the input.
			txtDestination.setText(path.toString());
			// targetDir is updated before checkPage so its null check sees the new folder.
			setTargetDir(resource.getAdapter(IContainer.class));
			checkPage();
		}
	}

	public void setTargetDir(IContainer targetDir) {
		this.targetDir = targetDir;
	}

	/**
	 * Registered for SWT.Modify on each field by createTextField, so typed text and programmatic
	 * setText both revalidate.
	 */
	@Override
	public void handleEvent(Event e) {
		// Some text related to the page changed.
		checkPage();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		checkPage();
	}

	/**
	 * @return the directory in which to save the produced artifact.
	 */
	public IContainer getTargetDir() {
		return this.targetDir;
	}

	/**
	 *
	 * @return the project name.
	 */
	public String getProjectName() {
		// In target-dir mode this returns the workspace path text of the chosen folder rather than
		// a project name.
		return this.txtDestination.getText();
	}

	/**
	 *
	 * @return the project organization.
	 */
	public String getProjectOrganization() {
		return this.txtOrganizationName.getText();
	}

	/**
	 *
	 * @return the project module.
	 */
	public String getProjectModule() {
		return this.txtModuleName.getText();
	}

	/**
	 *
	 * @return the project revision.
	 */
	public String getProjectRevision() {
		return this.txtRevisionName.getText();
	}

	/**
	 * Some text-related state changed in the page. Update the page messages.
	 */
	private void checkPage() {
		// Starts over each time so stale errors from earlier edits disappear.
		this.pageStatuses.clear();
		// No need to set any message with not_used as plug-in ID.
		this.pageStatuses.add(new Status(IStatus.OK, "not_used", ""));

		// Check that every text field of the page has been filled.
		for (Control control : container.getChildren()) {
			// Only direct children of the container are checked; in target-dir mode the
			// destination field sits in a nested composite and the chosen target dir is checked below.
			if (Text.class.isAssignableFrom(control.getClass())) {
				final Text txtField = (Text) control;
				String textValue = txtField.getText().trim();
				if (textValue.isEmpty()) {
					pageStatuses.add(new Status(IStatus.ERROR, "not_used", textMapping.get(txtField) + " is empty."));
				}
			}
		}
		// In project mode a non-blank name fails if a workspace resource already exists at that
		// path under the root, e.g. "demo" clashes with an existing project named demo.
		if (generateProject) {
			String projectName = this.txtDestination.getText().trim();
			if (!projectName.isEmpty() && ResourcesPlugin.getWorkspace().getRoot().exists(Path.fromOSString(projectName))) {
				pageStatuses.add(new Status(IStatus.ERROR, "not_used", "Project already exists."));
			}
		} else if (targetDir == null) {
			pageStatuses.add(new Status(IStatus.ERROR, "not_used", "Target dir is empty."));
		}

		updatePageStatus();
	}

	/**
	 * Updates the page messages and completion from the most severe status.
	 */
	private void updatePageStatus() {
		// The seeded OK entry makes the result non-null; an empty message becomes null so nothing
		// is shown.
		IStatus mostSevereStatus = getMostSevereStatus();
		String message = mostSevereStatus.getMessage();
		message = (message.isEmpty()) ? null : message;

		// OK, INFO and WARNING leave the page complete; other severities show the message as an
		// error and block it. checkPage only adds OK and ERROR entries.
		switch (mostSevereStatus.getSeverity()) {
			case IStatus.OK:
				setErrorMessage(null);
				setMessage(message);
				setPageComplete(true);
				break;
			case IStatus.INFO:
				setErrorMessage(null);
				setMessage(message, INFORMATION);
				setPageComplete(true);
				break;
			case IStatus.WARNING:
				setErrorMessage(null);
				setMessage(message, WARNING);
				setPageComplete(true);
				break;
			default:
				setErrorMessage(message);
				setMessage(null);
				setPageComplete(false);
				break;
		}

		// Force the update of the buttons of the wizard.
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Severities rise OK 0, INFO 1, WARNING 2, ERROR 4, and the strict comparison keeps the first
	 * of equal ones. Fields are scanned in creation order, so with both project name and
	 * organization blank, "Project name is empty." is the one shown.
	 */
	private IStatus getMostSevereStatus() {

		IStatus mostSevereStatus = null;
		for (IStatus status : pageStatuses) {
			if ((mostSevereStatus == null) || (mostSevereStatus.getSeverity() < status.getSeverity())) {
				mostSevereStatus = status;
			}
		}

		return mostSevereStatus;
	}

	/**
	 * Adds a label and field row to the container grid. The master field copies its text into
	 * organization and module on each key release; other fields mark themselves touched so later
	 * copies skip them.
	 */
	private Text createTextField(String label, String text, boolean master) {
		createLabel(label + " :");
		// Create the text field.
		Text textField = new Text(container, SWT.BORDER | SWT.SINGLE);
		textField.setText(text);
		textField.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// KeyUp rather than Modify, so only real typing triggers syncing or touching; programmatic
		// setText does neither.
		textField.addListener(SWT.KeyUp, e -> {
			if (master) {
				synchronizeTexts();
			} else {
				touch(textField);
			}
		});
		textField.addListener(SWT.Modify, this);
		// The label is stored without the " :" suffix, so errors read e.g. "Module is empty."
		textMapping.put(textField, label);
		return textField;
	}

	private void createLabel(String label) {
		Label labelField = new Label(container, SWT.HORIZONTAL);
		labelField.setText(label);
	}

	/**
	 * Splits the project name at its last dot: "com.acme.tools" gives organization "com.acme" and
	 * module "tools", and characters outside the allowed set become "_", so the organization reads
	 * "com_acme". A name with no dot, e.g. "demo", fills both fields with it.
	 */
	private void synchronizeTexts() {
		String newContent = this.txtDestination.getText();
		String newModule;
		String newOrg;
		int lastDot = newContent.lastIndexOf('.');
		if (lastDot < 0) {
			newModule = newContent;
			newOrg = newContent;
		} else {
			newOrg = newContent.substring(0, lastDot);
			newModule = newContent.substring(lastDot + 1);
		}
		String unallowedCharacters = "[^a-zA-Z0-9-_]";
		// Fields the user has typed in keep their text; setText here fires Modify and thus
		// checkPage.
		if (txtOrganizationName.getData(KEY_TOUCHED) == null) {
			txtOrganizationName.setText(newOrg.replaceAll(unallowedCharacters, "_"));
		}
		if (txtModuleName.getData(KEY_TOUCHED) == null) {
			txtModuleName.setText(newModule.replaceAll(unallowedCharacters, "_"));
		}
	}

	/**
	 * The flag is only ever set, never cleared, so a field stays touched for the page's lifetime.
	 */
	private void touch(Control control) {
		if (control.getData(KEY_TOUCHED) == null) {
			control.setData(KEY_TOUCHED, Boolean.TRUE);
		}
	}
}
