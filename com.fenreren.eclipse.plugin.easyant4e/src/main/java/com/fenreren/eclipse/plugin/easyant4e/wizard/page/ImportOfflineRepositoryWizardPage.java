/*
 * Lets the user point the wizard at an offline repository, either a folder or a .zip archive, and
 * accepts it only if ivysettings.xml sits at its root. Two radio buttons switch which path field
 * and browse button are enabled. Typing, browsing and switching radios all end in updateLocation,
 * which parses the active field's text into offlineRepository; validatePath then sets the error
 * message and page completion. Browse dialogs remember the last chosen location in static fields.
 * The radio choice is stored in dialog settings by saveWidgetValues and restored when the controls
 * are built.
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
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to import an offline repository from a directory or an archive file.
 *
 * The repository is expected to contain an ivysettings.xml file at its root.
 */
public class ImportOfflineRepositoryWizardPage extends WizardPage {

    /**
     * Looked up as a direct child of a directory, and as an exact entry name at the root of an
     * archive.
     */
    private static final String IVYSETTINGS = "ivysettings.xml";
    /**
     * Static, so the last browsed folder is shared by every instance of this page in the running
     * application and seeds the next directory dialog when its field is blank.
     */
    private static String previouslyBrowsedDirectory = "";
    private static String previouslyBrowsedArchive = "";
    private Button fromDirectoryRadio;
    private Text directoryPathField;
    private Button browseDirectoriesButton;
    private Button fromArchiveRadio;
    private Text archivePathField;
    private Button browseArchivesButton;
    /**
     * Last path parsed from whichever field changed most recently; stays null until a field is
     * edited, and keeps its old value when new text cannot be parsed.
     */
    private Path offlineRepository;
    /**
     * The key carries the page's class name, e.g.
     * ImportOfflineRepositoryWizardPage.STORE_ARCHIVE_SELECTED.
     */
    private static final String STORE_ARCHIVE_SELECTED = ImportOfflineRepositoryWizardPage.class.getSimpleName()
            + ".STORE_ARCHIVE_SELECTED";

    public ImportOfflineRepositoryWizardPage() {
        super(ImportOfflineRepositoryWizardPage.class.getSimpleName(),
                Messages.ImportOfflineRepositoryWizardPage_Title, null);
        // Starts incomplete; only validatePath can mark it complete, and that needs a path to have
        // been entered.
        setPageComplete(false);
        setDescription(Messages.ImportOfflineRepositoryWizardPage_Description);
        setImageDescriptor(EasyAnt4EclipseActivator.getImageDescriptor("/icons/repository_75x66px.png"));
    }

    @Override
    public void createControl(Composite parent) {
        // Must run before setButtonLayoutData, which sizes the browse buttons from dialog units.
        initializeDialogUnits(parent);

        Composite workArea = new Composite(parent, SWT.NONE);
        workArea.setLayout(new GridLayout());
        workArea.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_FILL));

        createRepositorySection(workArea);

        // The saved radio choice is restored only when no error is showing, and it overrides the
        // archive default set while building the section.
        if (getErrorMessage() == null) {
            restoreWidgetValues();
        }

        Dialog.applyDialogFont(workArea);
        setControl(workArea);
    }

    /**
     * Builds a three-column grid where each row is a radio, its path field and its browse button,
     * so the order of widget creation fixes the row layout.
     */
    private void createRepositorySection(Composite workArea) {
        Composite repoGroup = new Composite(workArea, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.makeColumnsEqualWidth = false;
        layout.marginWidth = 0;
        repoGroup.setLayout(layout);
        repoGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fromDirectoryRadio = new Button(repoGroup, SWT.RADIO);
        fromDirectoryRadio.setText(Messages.ImportOfflineRepositoryWizardPage_SelectDirectoryLabel);

        directoryPathField = new Text(repoGroup, SWT.BORDER);
        directoryPathField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        browseDirectoriesButton = new Button(repoGroup, SWT.PUSH);
        browseDirectoriesButton.setText(Messages.ImportOfflineRepositoryWizardPage_Browse);
        setButtonLayoutData(browseDirectoriesButton);

        fromArchiveRadio = new Button(repoGroup, SWT.RADIO);
        fromArchiveRadio.setText(Messages.ImportOfflineRepositoryWizardPage_SelectArchiveLabel);

        archivePathField = new Text(repoGroup, SWT.BORDER);
        archivePathField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        browseArchivesButton = new Button(repoGroup, SWT.PUSH);
        browseArchivesButton.setText(Messages.ImportOfflineRepositoryWizardPage_Browse);
        setButtonLayoutData(browseArchivesButton);

        // Browse buttons only fill in the text field; validation follows from the modify listeners
        // below, which setText fires.
        browseDirectoriesButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleLocationDirectoryButtonPressed();
            }

        });
        browseArchivesButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleLocationArchiveButtonPressed();
            }

        });
        // Every keystroke or programmatic setText re-parses and revalidates the path.
        directoryPathField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                updateLocationDirectory();
            }
        });
        archivePathField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                updateLocationArchive();
            }
        });
        // SWT sends a selection event to the radio being unselected as well as to the one being
        // selected, hence the getSelection checks here and inside directoryRadioSelected.
        fromDirectoryRadio.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                directoryRadioSelected();
                // The page follows the path of the source now chosen.
                if (fromDirectoryRadio.getSelection()) {
                    updateLocationDirectory();
                }
            }

        });
        fromArchiveRadio.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                archiveRadioSelected();
                if (fromArchiveRadio.getSelection()) {
                    updateLocationArchive();
                }
            }

        });

        // Archive mode is the built default before any saved setting is applied.
        fromArchiveRadio.setSelection(true);
        archiveRadioSelected();
    }

    /**
     * Does nothing when the archive radio is off, so a deselect event leaves the widgets as they
     * are.
     */
    private void archiveRadioSelected() {
        if (fromArchiveRadio.getSelection()) {
            directoryPathField.setEnabled(false);
            browseDirectoriesButton.setEnabled(false);

            archivePathField.setEnabled(true);
            browseArchivesButton.setEnabled(true);

            archivePathField.setFocus();
        }
    }

    private void directoryRadioSelected() {
        if (fromDirectoryRadio.getSelection()) {
            directoryPathField.setEnabled(true);
            browseDirectoriesButton.setEnabled(true);

            archivePathField.setEnabled(false);
            browseArchivesButton.setEnabled(false);

            directoryPathField.setFocus();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Puts the caret in whichever path field is active each time the page is shown.
        if (visible && fromDirectoryRadio.getSelection()) {
            directoryPathField.setFocus();
        }
        if (visible && fromArchiveRadio.getSelection()) {
            archivePathField.setFocus();
        }
    }

    protected void handleLocationDirectoryButtonPressed() {
        DirectoryDialog dialog = new DirectoryDialog(directoryPathField.getShell());
        dialog.setText(Messages.ImportOfflineRepositoryWizardPage_DirectoryDialogTitle);
        String dirName = directoryPathField.getText().trim();
        // A blank field falls back to the last browsed folder; the dialog starts there only if
        // that path exists on disk.
        if (dirName.length() == 0) {
            dirName = previouslyBrowsedDirectory;
        }
        File path = new File(dirName);
        if (path.exists()) {
            dialog.setFilterPath(path.toPath().toString());
        }
        // open returns null on cancel, leaving both the field and the remembered folder unchanged.
        String selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            previouslyBrowsedDirectory = selectedDirectory;
            directoryPathField.setText(previouslyBrowsedDirectory);
        }
    }

    protected void handleLocationArchiveButtonPressed() {
        FileDialog dialog = new FileDialog(archivePathField.getShell());
        // Only .zip is offered as a filter, matching the ZipFile check in validatePath.
        dialog.setFilterExtensions(new String[] { "*.zip" });
        dialog.setText(Messages.ImportOfflineRepositoryWizardPage_ArchiveDialogTitle);
        String fileName = archivePathField.getText().trim();
        if (fileName.length() == 0) {
            fileName = previouslyBrowsedArchive;
        }
        File path = new File(fileName);
        if (path != null) {
            // When the field names an existing file, the dialog opens in that file's folder, e.g.
            // /tmp/repo.zip starts in /tmp.
            if (path.isFile()) {
                path = path.getParentFile();
            }
            if (path.exists()) {
                dialog.setFilterPath(path.getAbsolutePath());
            }
        }
        String selectedArchive = dialog.open();
        if (selectedArchive != null) {
            previouslyBrowsedArchive = selectedArchive;
            archivePathField.setText(previouslyBrowsedArchive);
        }
    }

    protected void restoreWidgetValues() {
        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            // getBoolean yields false when the key was never stored, so the first run lands in
            // directory mode even though archive was the built default.
            boolean archiveSelected = settings.getBoolean(STORE_ARCHIVE_SELECTED);
            fromDirectoryRadio.setSelection(!archiveSelected);
            fromArchiveRadio.setSelection(archiveSelected);
            if (archiveSelected) {
                archiveRadioSelected();
            } else {
                directoryRadioSelected();
            }
        }
    }

    /**
     * Stores only the radio choice; the path texts are not kept in settings.
     */
    public void saveWidgetValues() {
        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            settings.put(STORE_ARCHIVE_SELECTED, fromArchiveRadio.getSelection());
        }
    }

    /**
     * Returns whatever updateLocation last parsed, whether or not validation accepted it; null
     * before any field edit.
     */
    public Path getOfflineRepository() {
        return offlineRepository;
    }

    protected void updateLocationDirectory() {
        updateLocation(directoryPathField);
    }

    protected void updateLocationArchive() {
        updateLocation(archivePathField);
    }

    private void updateLocation(Text pathField) {
        try {
            // Paths.get throws InvalidPathException for text the platform cannot express as a
            // path, e.g. one holding a NUL character; the error is then shown and
            // offlineRepository keeps its previous value.
            offlineRepository = Paths.get(pathField.getText());
        } catch (InvalidPathException e) {
            setErrorMessage(e.getMessage());
            setPageComplete(false);
            return;
        }
        validatePath();
    }

    private void validatePath() {
        // Clears the previous state first and only marks the page incomplete again when a check
        // fails.
        setErrorMessage(null);
        setPageComplete(true);
        // A directory must hold ivysettings.xml as a regular file at its top level; any path that
        // is not a directory is tried as a zip archive.
        if (Files.isDirectory(offlineRepository)) {
            if (!Files.isRegularFile(offlineRepository.resolve(IVYSETTINGS))) {
                setErrorMessage(Messages.ImportOfflineRepositoryWizardPage_InvalidDirectoryNoSettingsFile);
                setPageComplete(false);
            }
        } else {
            // Try-with-resources closes the archive after the lookup; getEntry matches the exact
            // name, so a copy inside a subfolder does not count.
            try (ZipFile file = new ZipFile(offlineRepository.toFile());) {
                if (file.getEntry(IVYSETTINGS) == null) {
                    setErrorMessage(Messages.ImportOfflineRepositoryWizardPage_InvalidZipNoSettingsFile);
                    setPageComplete(false);
                }
            } catch (IOException ex) {
                EasyAnt4EclipseActivator.logWarn(ex.getMessage());
            }
        }
    }

}
