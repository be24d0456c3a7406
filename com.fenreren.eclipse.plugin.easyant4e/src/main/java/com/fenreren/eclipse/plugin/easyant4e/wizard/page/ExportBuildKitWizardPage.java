/*
 * Wizard page where the user picks the directory to export a build kit into, by typing a path or
 * choosing one in a directory dialog. Every change to the text field, including one made by the
 * dialog, parses the text into targetDirectory and validates it. The page is complete only for an
 * existing empty directory or a missing directory whose parent exists. getTargetDirectory returns
 * whatever the last successful parse stored.
 */
package com.fenreren.eclipse.plugin.easyant4e.wizard.page;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ExportBuildKitWizardPage extends WizardPage {

	/**
	 * Remember previously browsed directory for {@link #handleLocationDirectoryButtonPressed()}.
	 */
	private static String previouslyBrowsedDirectory = ""; //$NON-NLS-1$

	/**
	 * Text field for the export directory.
	 */
	private Text directoryPathField;

	/**
	 * Button starting {@link DirectoryDialog}
	 */
	private Button browseDirectoriesButton;

	/**
	 * The export target directory.
	 */
	private Path targetDirectory;

	/**
	 * Default constructor.
	 */
	public ExportBuildKitWizardPage() {
		// The page name is the class's simple name.
		super(ExportBuildKitWizardPage.class.getSimpleName(), Messages.ExportBuildKitWizardPage_PageTitle, null);

		// The page stays incomplete until a path typed or chosen in the field passes validatePath.
		setPageComplete(false);

		setDescription(Messages.ExportBuildKitWizardPage_PageDescription);
		setImageDescriptor(EasyAnt4EclipseActivator.getImageDescriptor("/icons/buildkit_75x66px.png")); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		// Must run before setButtonLayoutData, which sizes the button from the dialog-unit font
		// metrics set up here.
		initializeDialogUnits(parent);
		Composite workArea = new Composite(parent, SWT.NONE);
		workArea.setLayout(new GridLayout());
		workArea.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		createRepositorySection(workArea);

		Dialog.applyDialogFont(workArea);

		setControl(workArea);
	}

	/**
	 * Creates the repository section where the offline repository can be selected.
	 * 
	 * @param workArea a Composite
	 */
	private void createRepositorySection(Composite workArea) {
		// Painting and layout
		Composite targetGroup = new Composite(workArea, SWT.NONE);
		GridLayout layout = new GridLayout();
		// One row of three widgets: label, text field, browse button.
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		// With no horizontal margin, the row lines up with the edges of the work area.
		layout.marginWidth = 0;
		targetGroup.setLayout(layout);
		targetGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Label and text field
		Label directoryLabel = new Label(targetGroup, SWT.NONE);
		directoryLabel.setText(Messages.ExportBuildKitWizardPage_DirectoryFieldLabel);
		directoryPathField = new Text(targetGroup, SWT.BORDER);
		directoryPathField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Browse button
		browseDirectoriesButton = new Button(targetGroup, SWT.PUSH);
		browseDirectoriesButton.setText(Messages.ExportBuildKitWizardPage_BrowseLabel);
		// Gives the button the standard dialog button width.
		setButtonLayoutData(browseDirectoriesButton);
		// Listeners
		browseDirectoriesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleLocationDirectoryButtonPressed();
			}
		});
		directoryPathField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Runs on every keystroke and also when the browse handler sets the text.
				updateLocationDirectory();
			}
		});
	}

	/**
	 * Update focus on repository text field.
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible)
			directoryPathField.setFocus();
	}

	/**
	 * Open directory dialog.
	 */
	protected void handleLocationDirectoryButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(directoryPathField.getShell());
		dialog.setText(Messages.ExportBuildKitWizardPage_FileDialogTitle);
		// An empty field falls back to the last directory browsed; that field is static, so other
		// instances of this page share it.
		String dirName = directoryPathField.getText().trim();
		if (dirName.length() == 0)
			dirName = previouslyBrowsedDirectory;
		File path = new File(dirName);
		// Only an existing path is used as the dialog's starting folder.
		if (path.exists()) {
			dialog.setFilterPath(path.toPath().toString());
		}
		String selectedDirectory = dialog.open();
		// A null result means the dialog was cancelled, so the field and the remembered directory
		// stay as they were.
		if (selectedDirectory != null) {
			previouslyBrowsedDirectory = selectedDirectory;
			// Setting the text fires the modify listener, so the chosen directory is validated
			// too.
			directoryPathField.setText(previouslyBrowsedDirectory);
		}
	}

	/**
	 * Returns the target directory.
	 *
	 * @return the target directory
	 */
	public Path getTargetDirectory() {
		// Null until text is first parsed; if the current text fails to parse, this still holds
		// the previous path.
		return this.targetDirectory;
	}

	/**
	 * Update the target directory
	 */
	protected void updateLocationDirectory() {
		try {
			this.targetDirectory = Paths.get(directoryPathField.getText());
		} catch (InvalidPathException e) {
			setErrorMessage(e.getMessage());
			setPageComplete(false);
			// Returning here leaves targetDirectory at its previous value.
			return;
		}
		validatePath();
	}

	/**
	 * Validates the target directory and updates the page state accordingly.
	 */
	private void validatePath() {
		// clear errors and warnings
		setErrorMessage(null);
		// be nice
		setPageComplete(true);
		// validate path
		if (!Files.isDirectory(targetDirectory)) {
			// A missing directory is accepted when its parent exists: "/tmp/kit" passes if /tmp
			// exists, but "/tmp/a/kit" fails without /tmp/a, and a single relative name such as
			// "kit" has a null parent and fails.
			Path parent = targetDirectory.getParent();
			if (parent == null || !Files.isDirectory(parent)) {
				setErrorMessage(Messages.ExportBuildKitWizardPage_ErrorMissingTargetDirectory);
				setPageComplete(false);
			}
		} else {
			// try-with-resources closes the directory stream, and findAny stops at the first
			// entry, so a large directory is not read in full.
			try (Stream<Path> entries = Files.list(targetDirectory)) {
				if (entries.findAny().isPresent()) {
					setErrorMessage(Messages.ExportBuildKitWizardPage_ErrorDirectoryNotEmpty);
					setPageComplete(false);
				}
			} catch (IOException ex) {
				// be nice: let's say everything is fine.
				// let the action fail if it cannot continue
				EasyAnt4EclipseActivator.logWarn(ex.getMessage(), ex);
			}
		}
	}
}
