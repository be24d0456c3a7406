package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.conf.EasyAnt4EclipseConfiguration;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseDynamicVariablesHelper;
import com.fenreren.eclipse.plugin.easyant4e.ivyde.IvyDEPreferenceStoreReader;
import com.fenreren.eclipse.plugin.easyant4e.java.JavaRuntimeEnvironment;
import com.fenreren.eclipse.plugin.easyant4e.util.FileUtils;
import com.fenreren.eclipse.plugin.easyant4e.wizard.ExportBuildKitWizard;
import com.fenreren.eclipse.plugin.easyant4e.wizard.ImportOfflineRepositoryWizard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.apache.ivyde.eclipse.cp.SettingsSetup;
import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.apache.ivyde.internal.eclipse.ui.FileListEditor;
import org.apache.ivyde.internal.eclipse.ui.PathEditor;
import org.apache.ivyde.internal.eclipse.ui.preferences.IvyDELegacyPreferenceDialog;
import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * The preference page to manage the configuration for EasyAnt4Eclipse.
 */
public class EasyAnt4EclipsePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * System property that shows the link to the IvyDE legacy preference dialog.
	 */
	private static final String PROPERTY_SHOW_IVYSETTINGS = "org.apache.ivy.showAdvancedPrefs";
	
	// Properties names
	private static final String PREFERENCE_USE_IVYDE_IVYSETTINGS = "use_ivyde_ivysettings";
	private static final String PREFERENCE_EASYANT_IVYSETTINGS = "easyant_ivysettings";
	
	private static final String PREFERENCE_EASYANT_VERBOSE = "easyant_verbose";
	
	private static final String PREFERENCE_MAX_BUILDS_HISTORY_SIZE = "max_builds_history_size";
	
	private static final String PREFERENCE_RUNTIME_JRE = "runtime_jre";

	// Default values.
	private static final boolean PREFERENCE_USE_IVYDE_IVYSETTINGS_DEFAULT = false;
	
	private static final boolean PREFERENCE_EASYANT_VERBOSE_DEFAULT = false;
	
	private static final int PREFERENCE_MAX_BUILDS_HISTORY_SIZE_DEFAULT = 5;
	
	// Error messages.
	private static final String BAD_BUILD_REPOSITORY_SETTINGS_MESSAGE = "Invalid build repository settings file.";
	private static final String BAD_MODULE_REPOSITORY_SETTINGS_MESSAGE = "Invalid module repository settings file.";
	private static final String BAD_PROPERTY_FILE_MESSAGE = "Invalid module repository settings file.";
	private static final String BAD_HISTORY_SIZE_MESSAGE = "Invalid history size.";
	
	// UI composition sizes.
	private static final int MARGIN = 5;
	private static final int SPACING_HORIZONTAL = 3;
	
	// Allowed extensions in the easyant_ivysettings_file selection box. 
	private static final String[] EASYANT_IVYSETTINGS_ALLOWED_EXTENSIONS = new String[] {"*.xml"};

	// FieldEditors.
	private BooleanFieldEditor setVerboseMode;
	private IntegerFieldEditor maxBuildsHistorySize;
	private BooleanFieldEditor useIvyDEIvySettings;
	private FileFieldEditor easyantIvySettings;
	
	private PathEditor moduleRepositorySettings;
	
	/**
	 * Assigned by the path editor's addButtons, so this stays null until the module repository
	 * field is built.
	 */
	Button defaultButton;
	private FileListEditor ivyPropFilesEditor;
	/**
	 * Working copy of the IvyDE settings. Edits go here and reach IvyDE only when OK flushes it.
	 */
	private SettingsSetup settingsSetup;
	private Composite easyantIvySettingsParent;
	private ComboFieldEditor runtimeJRE;
	/**
	 * Returns the settings file to uses, depending on preferences.
	 * 
	 * @return If the preference "use_ivyde_ivysettings" is set to {@code true}, the settings file set in
	 *        the preferences of IvyDE is returned. Otherwise the settings file set in the
	 *         preferences of EasyAnt for Eclipse is returned.
	 */
	public static File getEasyAntIvySettingsPreference() {
		IPreferenceStore store = getPluginPreferenceStore();
		boolean useIvyDEIvySettings = store.getBoolean(PREFERENCE_USE_IVYDE_IVYSETTINGS);

		// isDefault is true when no explicit value is stored, so the constant applies even before
		// init registers defaults.
		if (store.isDefault(PREFERENCE_USE_IVYDE_IVYSETTINGS)) {
			useIvyDEIvySettings = PREFERENCE_USE_IVYDE_IVYSETTINGS_DEFAULT;
		}

		// If the user wants to use the ivysettings files set in the preferences of IvyDE.
		if (useIvyDEIvySettings) {
			// Get the settings file defined in IvyDE.
			return new File(IvyDEPreferenceStoreReader.getIvySettingPath());
		}

		// Resolution order is: IvyDE settings when chosen, then this plug-in's path, then the
		// bundled default.
		String path = store.getString(PREFERENCE_EASYANT_IVYSETTINGS);

		// If we found a settings file defined in the preferences.
		if (path != null && !path.isEmpty()) {
			// Dynamic variables are expanded before the path is decoded.
			path = replaceDynVariable(path);
			path = FileUtils.getDecodedPath(path);
			return new File(path);
		}

		// This may be null when the default settings file cannot be resolved.
		return getDefaultIvySettingsFile();
	}
	
	/**
	 * Return a boolean indicating if builds should be printed in verbose mode.
	 * 
	 * @return Whether verbose mode is on or not.
	 */
	public static boolean getEasyAntVerbosePreference() {
		IPreferenceStore store = getPluginPreferenceStore();
		return store.getBoolean(PREFERENCE_EASYANT_VERBOSE);
	}
	
	/**
	 * Return the max size of builds history.
	 * @return the maximum number of builds kept in history, the default size if none is set
	 */
	public static int getMaxBuildsHistorySizePreference() {
		IPreferenceStore store = getPluginPreferenceStore();
		// getInt yields 0 for a missing key, and the page only accepts 1 to 20. So 0 is read as
		// unset and mapped to 5.
		int max = store.getInt(PREFERENCE_MAX_BUILDS_HISTORY_SIZE);
		if (max == 0) {
			max = PREFERENCE_MAX_BUILDS_HISTORY_SIZE_DEFAULT;
		}
		return max;
	}
	
	/**
	 * Returns the use module as build repository settings.
	 * 
	 * @return If the preference "use_ivyde_ivysettings" is set to {@code true}, the build and module repository is used for builds.
	 */
	public static boolean getUseModuleRepositoryAsBuildTypesRepositoryPreference() {
		// Reads the same key as getEasyAntIvySettingsPreference, but returns the stored value
		// directly, without the isDefault check.
		IPreferenceStore store = getPluginPreferenceStore();
		return store.getBoolean(PREFERENCE_USE_IVYDE_IVYSETTINGS);
	}

	/**
	 * Returns the runtime JRE set in the preferences.
	 * @return the selected JRE, or the default one if none is set
	 */
	public static IVMInstall getRuntimeJREPreference() {
		IPreferenceStore store = getPluginPreferenceStore();
		String vmId = store.getString(PREFERENCE_RUNTIME_JRE);
		IVMInstall vmInstallFromVMId = JavaRuntimeEnvironment.getVMInstallFromVMId(vmId);
		// An empty or null id replaces whatever the lookup returned with the default install.
		if (vmId == null || vmId.isEmpty()) {
			vmInstallFromVMId = JavaRuntimeEnvironment.getDefaultVMInstall();
		}
		return vmInstallFromVMId;
	}

	/**
	 * Constructs the EasyAnt4Eclipse preference page.
	 */
	public EasyAnt4EclipsePreferencePage() {
		super("EasyAnt4Eclipse Preferences", GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		// Defaults are registered here, so readers that run before this page opens see only the
		// store's built-in defaults.
		File defaultIvySettingsFile = getDefaultIvySettingsFile();
		IVMInstall defaultVMInstall = JavaRuntimeEnvironment.getDefaultVMInstall();
		
		// Set default values for preferences.
		IPreferenceStore store = getPreferenceStore();
		store.setDefault(PREFERENCE_EASYANT_VERBOSE, PREFERENCE_EASYANT_VERBOSE_DEFAULT);
		store.setDefault(PREFERENCE_USE_IVYDE_IVYSETTINGS, PREFERENCE_USE_IVYDE_IVYSETTINGS_DEFAULT);
		store.setDefault(PREFERENCE_MAX_BUILDS_HISTORY_SIZE, PREFERENCE_MAX_BUILDS_HISTORY_SIZE_DEFAULT);
		if (defaultVMInstall != null) {
			// Without a default JRE, no default is registered for the combo.
			store.setDefault(PREFERENCE_RUNTIME_JRE, defaultVMInstall.getId());
		}
		
		if (defaultIvySettingsFile != null) {
			store.setDefault(PREFERENCE_EASYANT_IVYSETTINGS, getDefaultIvySettingsFile().getAbsolutePath());

		}
		else {
			// A missing default settings file is reported to the user but does not stop the page
			// from opening.
			StatusManager.getManager().handle(new Status(IStatus.ERROR,
			        "com.fenreren.eclipse.plugin.easyant4e", "Unable to find default Ivy settings file."), StatusManager.SHOW);
		}
		
		// Captured here because createPropertyFilesField reads it, and the workbench calls init
		// before the page contents are built.
		settingsSetup = IvyPlugin.getPreferenceStoreHelper().getSettingsSetup();

	}
	
	@Override
	public boolean performOk() {
		// Store the field editor values.
		boolean parentPerformOk = super.performOk();

		// A rejected field editor stops the whole OK, so neither IvyDE nor Ant settings are
		// touched.
		if (!parentPerformOk) {
			return false;
		}
		
		IPreferenceStore pluginPreferenceStore = getPluginPreferenceStore();
		// Only a ScopedPreferenceStore is saved explicitly. A save failure is printed and OK still
		// proceeds.
		if (ScopedPreferenceStore.class.isAssignableFrom(pluginPreferenceStore.getClass())) {
			// save the store
			try {
				((ScopedPreferenceStore) pluginPreferenceStore).save();
			} catch (ClassCastException | IOException e) {
				e.printStackTrace();
			}
		}

		// IvyDE settings are flushed first; then the editor's property files are merged into Ant's
		// list.
		flushIvyDESettings();

		synchronizeAntPropertyFiles();

		return true;
	}
	
	@Override
	protected void contributeButtons(Composite parent) {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		if (Boolean.getBoolean(PROPERTY_SHOW_IVYSETTINGS)) {
			// The link joins the button bar, whose grid gains one column and fills the width to
			// make room for it.
			Link ivySettingsLink = new Link(parent, SWT.NONE);
			ivySettingsLink.setText("<a>Ivy settings</a>");
			ivySettingsLink.addListener(SWT.Selection, event -> {
				// initIvySettings is the callback that reloads this page's fields from IvyDE after
				// the legacy dialog.
				IvyDELegacyPreferenceDialog.open(event.display.getActiveShell(), this::initIvySettings);
			});
			((GridLayout) parent.getLayout()).numColumns++;
			((GridData) parent.getLayoutData()).grabExcessHorizontalSpace = true;
			((GridData) parent.getLayoutData()).horizontalAlignment = GridData.FILL;
			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
			ivySettingsLink.setLayoutData(gd);
		}
	}

	@Override
	protected void createFieldEditors() {
		// The call order here is the top-to-bottom order of the groups on the page.
		createModuleRepositoryField(getFieldEditorParent());
		createOptionsGroup(getFieldEditorParent());
		createBuildRepositoryField(getFieldEditorParent());
		createLaunchGroup(getFieldEditorParent());
	}
	

	/**
	 * Constructs and adds the runtime JRE selection field to the given {@link Composite}.
	 * @param parent the composite to construct in
	 */
	private void createRuntimeJREField(Composite parent) {
		List<IVMInstall> vmInstalls = JavaRuntimeEnvironment.getVMInstalls();
		// Each row is a {label, value} pair: the VM name is shown and its id is stored. Two VMs
		// give a 2 x 2 array.
		String[][] vmNamesAndIds = new String[vmInstalls.size()][2];
		
		int v=0;
		for (IVMInstall vmInstall : vmInstalls) {
			vmNamesAndIds[v][0] = vmInstall.getName();
			vmNamesAndIds[v][1] = vmInstall.getId();
			v++;
		}
		
		runtimeJRE = new ComboFieldEditor(PREFERENCE_RUNTIME_JRE, "Runtime JRE:",
				vmNamesAndIds, parent);
		addField(runtimeJRE);
	}
	
	private void createLaunchGroup(Composite parent) {
		Group launch = new Group(parent, SWT.NONE);
		launch.setText("Launch");
		launch.setLayout(new GridLayout());
		launch.setLayoutData(
		new GridData(SWT.FILL, SWT.BEGINNING, true, false, ((GridLayout) parent.getLayout()).numColumns, 1));
		
		createVerboseField(launch);
		createRuntimeJREField(launch);
		createHistorySizeField(launch);


		// The column count is set only after the fields exist, so each editor is laid out again
		// across three columns.
		GridLayout gl = (GridLayout) launch.getLayout();
		gl.marginWidth = MARGIN;
		gl.marginHeight = MARGIN;
		gl.marginTop = 7;
		gl.numColumns = 3;
		gl.horizontalSpacing = SPACING_HORIZONTAL;
		
		setVerboseMode.fillIntoGrid(launch, gl.numColumns);
		runtimeJRE.fillIntoGrid(launch, gl.numColumns);
		maxBuildsHistorySize.fillIntoGrid(launch, gl.numColumns);
	}


	/**
	 * Assembles the field {@link FileListEditor ivyPropFilesEditor} into an options group
	 * @param parent the composite to construct in
	 */
	private void createOptionsGroup(Composite parent) {
		Group options = new Group(parent, SWT.NONE);
		options.setText("Options");
		options.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, false, ((GridLayout) parent.getLayout()).numColumns, 1));
		options.setLayout(new GridLayout());
				
		createPropertyFilesField(options);
		
		GridLayout gl = (GridLayout) options.getLayout();
		gl.marginWidth = MARGIN;
		gl.marginHeight = MARGIN;
		gl.numColumns = 3;
		gl.horizontalSpacing = SPACING_HORIZONTAL;
	}

	private void createHistorySizeField(Composite parent) {
		maxBuildsHistorySize = new IntegerFieldEditor(
				PREFERENCE_MAX_BUILDS_HISTORY_SIZE,
				"&Max build history size: ", parent);
		maxBuildsHistorySize.setEmptyStringAllowed(false);
		maxBuildsHistorySize.setErrorMessage(BAD_HISTORY_SIZE_MESSAGE);
		// Values outside 1 to 20, both inclusive, and empty text show BAD_HISTORY_SIZE_MESSAGE.
		maxBuildsHistorySize.setValidRange(1, 20);

		if (maxBuildsHistorySize.getStringValue().isEmpty()) {
			maxBuildsHistorySize.loadDefault();
		}

		addField(maxBuildsHistorySize);
	}
	
	
	/**
	 * Constructs and adds the "Use Module repository settings for build repository" option to
	 * the given {@link Composite}.
	 * 
	 * @param parent - The {@link Composite} to which we added the options.
	 */
	private void createUseModuleRepositorySettings(Composite parent) {
		useIvyDEIvySettings = new BooleanFieldEditor(PREFERENCE_USE_IVYDE_IVYSETTINGS,
		        "&Use Module repository as Build repository", parent){
					@Override
					protected void valueChanged(boolean oldValue, boolean newValue) {
						// The file field is enabled or disabled before listeners hear of the
						// change.
						easyantIvySettings.setEnabled(!newValue, easyantIvySettingsParent);
						super.valueChanged(oldValue, newValue);
					}
				};
		addField(useIvyDEIvySettings);
	}

	/**
	 * Constructs and adds the verbose mode field to the given {@link Composite}.
	 * 
	 * @param parent - The {@link Composite} to which we added the verbose option.
	 */
	private void createVerboseField(Composite parent) {
		setVerboseMode = new BooleanFieldEditor(PREFERENCE_EASYANT_VERBOSE, "&Set verbose mode", parent);
		addField(setVerboseMode);
	}
	
	/**
	 * Constructs the field {@link FileListEditor ivyPropFilesEditor} in the given composite
	 * @param parent the composite to construct in
	 */
	private void createPropertyFilesField(Composite parent) {
		ivyPropFilesEditor = new FileListEditor(parent,SWT.None,  "Property files:", "Property file:", null, "*.properties") {
			@Override
			protected void fileListUpdated() {
				// The IvyDE working copy is updated only while every listed property file exists
				// as a regular file.
				if(checkPropertyFiles()) {
					ivySettingsUpdated();
				}
			}

		};
		ivyPropFilesEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		// settingsSetup must already have been set by init.
		ivyPropFilesEditor.init(settingsSetup.getRawPropertyFiles());

	}

	/**
	 * Constructs the "Easyant repository settings" field and adds it to the given
	 * {@link Composite}.
	 * 
	 * @param parent The {@link Composite} to which we added the field.
	 */
	private void createBuildRepositoryField(Composite parent) {
		
		Group buildRepositoryGroup = new Group(parent, 1);
		buildRepositoryGroup.setText("Build Repository");
		buildRepositoryGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		
		easyantIvySettingsParent = buildRepositoryGroup;
		createUseModuleRepositorySettings(buildRepositoryGroup);
		useIvyDEIvySettings.fillIntoGrid(buildRepositoryGroup, 3);

		easyantIvySettings = new FileFieldEditor(PREFERENCE_EASYANT_IVYSETTINGS, "&Settings File: ", true,
				easyantIvySettingsParent) {
			@Override
			protected boolean checkState() {
				// A path rejected by the standard check is still accepted when IvyDE settings are
				// used. It is also accepted when its dynamic variables resolve to an existing file
				// that passes doCheckState.
				boolean superCheckState = super.checkState();
				if (superCheckState) {
					// No error message to display if the given path is correct.
					clearErrorMessage();
					return true;
				}

				// If we use the IvyDE settings, no error message have to be
				// displayed.
				if (useIvyDEIvySettings.getBooleanValue()) {
					clearErrorMessage();
					return true;
				}
				String path = getStringValue();
				path = replaceDynVariable(path);
				File file = new File(path);
				if (file.exists() && file.isFile()) {
					boolean result = doCheckState();
					if (result) {
						clearErrorMessage();
					}
					return result;
				}
				// Reaching this line means the standard check failed, so this returns false.
				return superCheckState;
			}
		};
		// Empty text is rejected, and browsing is filtered to
		// EASYANT_IVYSETTINGS_ALLOWED_EXTENSIONS.
		easyantIvySettings.setEmptyStringAllowed(false);
		easyantIvySettings.setErrorMessage(BAD_BUILD_REPOSITORY_SETTINGS_MESSAGE);
		easyantIvySettings.setFileExtensions(EASYANT_IVYSETTINGS_ALLOWED_EXTENSIONS);

		// Fall back to the default settings file if none is set.
		if (easyantIvySettings.getStringValue().isEmpty()) {
			easyantIvySettings.loadDefault();
		}

		// Disable the easyAnt ivy setting selection box if we want to use module repository settings.
		easyantIvySettings.setEnabled(!getPluginPreferenceStore().getBoolean(PREFERENCE_USE_IVYDE_IVYSETTINGS),
				easyantIvySettingsParent);

		addField(easyantIvySettings);

		GridLayout buildRepositoryGroupLayout = (GridLayout) buildRepositoryGroup.getLayout();
		buildRepositoryGroupLayout.marginHeight = MARGIN;
		buildRepositoryGroupLayout.marginWidth = MARGIN;
		
		Link exportBuildKit = new Link(buildRepositoryGroup, SWT.NONE);
		exportBuildKit.setText("<a>Export Build Kit</a>");
		exportBuildKit.addListener(SWT.Selection, event -> {
			ExportBuildKitWizard exportWizard = new ExportBuildKitWizard();
			WizardDialog wd = new WizardDialog(event.display.getActiveShell(), exportWizard);			
			wd.open();

		});
		exportBuildKit.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false, buildRepositoryGroupLayout.numColumns, 1));
	}

	/**
	 * Constructs the "Module repository settings" field and adds it to the given {@link Composite}.
	 * 
	 * @param parent The {@link Composite} to which we add the field.
	 */
	private void createModuleRepositoryField(Composite parent) {

		Group moduleRepositoryGroup = new Group(parent, 1);
		moduleRepositoryGroup.setText("Module Repository");
		moduleRepositoryGroup.setLayout(new GridLayout());
		moduleRepositoryGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// Path editor whose text changes are always forwarded to this page through ivySettingsUpdated.
		moduleRepositorySettings = new PathEditor(moduleRepositoryGroup, SWT.None, "Settings File: ", null, "*.xml") {
			@Override
			protected boolean addButtons(Composite buttons) {
				// The button is stored on the page rather than here, so the page can reach it.
				defaultButton = new Button(buttons, SWT.NONE);
				defaultButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
				defaultButton.setText("Default");
				// Restore the default IvyDE settings path.
				defaultButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						IPreferenceStore store = IvyDEPreferenceStoreReader.getIvyDEPreferenceStore();
						getText().setText(store.getDefaultString("ivy_conf_path"));
						textUpdated();
					}
				});
				return true;
			}

			@Override
			protected void setFile(final String file) {
				// textUpdated is called explicitly so a chosen file notifies the page the same way typed
				// text does.
				getText().setText(file);
				textUpdated();
			}

			@Override
			protected void textUpdated() {
				// A changed path, typed or chosen, is what OK hands to IvyDE.
				ivySettingsUpdated();
			}
		};
		moduleRepositorySettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// The message follows the resolved path: it is cleared when the path names an existing
		// regular file and set otherwise. Page validity is not changed here.
		moduleRepositorySettings.getText().addModifyListener(e->{
			Text text = (Text)e.getSource();
			String path = replaceDynVariable(text.getText());
			File file = new File(path);

			if (file.exists() && file.isFile()) {
				setErrorMessage(null);
			}
			else {
				setErrorMessage(BAD_MODULE_REPOSITORY_SETTINGS_MESSAGE);
			}
		});
		
		String ivySettingsPath = IvyDEPreferenceStoreReader.getIvyDEPreferenceStore().getString("ivy_conf_path");
		
		// Setting the text fires the modify listener above, so the message reflects the stored
		// path at once.
		moduleRepositorySettings.getText().setText(ivySettingsPath);
		// An empty IvyDE path falls back to IvyDE's default.
		if (moduleRepositorySettings.getText().getText().isEmpty()) {
			String defaultIvySettings = IvyDEPreferenceStoreReader.getIvyDEPreferenceStore()
					.getDefaultString("ivy_conf_path");
			moduleRepositorySettings.getText().setText(defaultIvySettings);
		}

		GridLayout moduleRepositoryGroupLayout = (GridLayout) moduleRepositoryGroup.getLayout();
		moduleRepositoryGroupLayout.marginHeight = MARGIN;
		moduleRepositoryGroupLayout.marginWidth = MARGIN;
		moduleRepositoryGroupLayout.marginTop = 7;
		moduleRepositoryGroupLayout.numColumns = 1;
		
		Link importRepositoryLink = new Link(moduleRepositoryGroup, SWT.NONE);
		importRepositoryLink.setText("<a>Import Repository</a>");
		importRepositoryLink.addListener(SWT.Selection, event -> {
			ImportOfflineRepositoryWizard wizard = new ImportOfflineRepositoryWizard();
			WizardDialog wd = new WizardDialog(event.display.getActiveShell(), wizard);			
			
			if (wd.open() == Window.OK) {
				// After the wizard closes with OK, the path is reread from the IvyDE store and
				// shown here.
				String importedSettingsPath = IvyDEPreferenceStoreReader.getIvyDEPreferenceStore().getString("ivy_conf_path");
				
				moduleRepositorySettings.getText().setText(importedSettingsPath);
				
				// Store the imported repository settings path.
				ivySettingsUpdated();
			}
		});
		importRepositoryLink.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false));
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return getPluginPreferenceStore();
	}
	
	/**
	 * Left empty so the field editors do not reset the page grid's column count; each group sets
	 * its own.
	 */
	@Override
	protected void adjustGridLayout() {
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		easyantIvySettings.setEnabled(!useIvyDEIvySettings.getBooleanValue(), easyantIvySettingsParent);

		// The module path and property files are reset from IvyPlugin's defaults, not from this
		// plug-in's store.
		final IPreferenceStore store = IvyPlugin.getDefault().getPreferenceStore();
		if (moduleRepositorySettings != null) {
			moduleRepositorySettings.getText().setText(store.getDefaultString("ivy_conf_path"));
		}
		if (ivyPropFilesEditor != null) {
			// The default property files are one comma-separated string, so
			// "a.properties,b.properties" gives two entries.
			ivyPropFilesEditor
					.init(Arrays.asList(store.getDefaultString("propertyFiles").split(",")));
		}
		// The reset values also go into the IvyDE working copy.
		ivySettingsUpdated();
	}

	
	private static IPreferenceStore getPluginPreferenceStore() {
		return EasyAnt4EclipseActivator.getDefault().getPreferenceStore();
	}

	private static File getDefaultIvySettingsFile() {
		try {
			return EasyAnt4EclipseConfiguration.getOfflineIvySettingsFile();
		}
		catch (IOException e) {
			// Return null if the default settings file can't be resolved.
			return null;
		}
	}

	private static String replaceDynVariable(String path) {
		// A path without dynamic variables is returned unchanged.
		if (EasyAnt4EclipseDynamicVariablesHelper.containsDynamicVariable(path)) {
			path = EasyAnt4EclipseDynamicVariablesHelper.replaceDynamicVariable(path);
		}

		return path;
	}
	
	final void ivySettingsUpdated() {
		// The null checks let this run before the editors exist. It only updates the working copy,
		// which flushIvyDESettings persists.
		if (ivyPropFilesEditor != null) {
			settingsSetup.setPropertyFiles(ivyPropFilesEditor.getFiles());
		}
		if (moduleRepositorySettings != null) {
			settingsSetup.setIvySettingsPath(moduleRepositorySettings.getText().getText());
		}
	}
	
	/**
	 * Init useful fields if the legacy pref dialog is shown
	 */
	private void initIvySettings() {
		if (moduleRepositorySettings != null) {
			moduleRepositorySettings.getText().setText(IvyDEPreferenceStoreReader.getIvyDEPreferenceStore().getString("ivy_conf_path"));			
		}
		// The working copy is reloaded from IvyDE before the property file list is refilled from
		// it.
		settingsSetup = IvyPlugin.getPreferenceStoreHelper().getSettingsSetup();
		if (ivyPropFilesEditor != null) {
			ivyPropFilesEditor.init(settingsSetup.getRawPropertyFiles());
		}
	}
	
	/**
	 * Store the new state of
	 * {@link #settingsSetup}
	 */
	private void flushIvyDESettings() {
		// Hands the working copy to IvyDE before its store is saved.
		IvyPlugin.getPreferenceStoreHelper().setSettingsSetup(settingsSetup);

		// Persist the IvyDE preference store explicitly.
		IPreferenceStore ivyDEStore = IvyDEPreferenceStoreReader.getIvyDEPreferenceStore();
		
		// A store that is not persistent is left unsaved.
		if (ivyDEStore instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore)ivyDEStore).save();
			} catch (IOException ex) {
				EasyAnt4EclipseActivator.logError(ex.getMessage(), ex);
			}
		}
	}
	
	private void synchronizeAntPropertyFiles() {
		AntCorePreferences antPreferences = AntCorePlugin.getPlugin().getPreferences();
		List<String> antPropertyFiles = Arrays.asList(AntCorePlugin.getPlugin().getPreferences().getCustomPropertyFiles(false));
		
		// Files are compared by absolute path after variable expansion, so a relative and an
		// absolute name for the same file match.
		Predicate<String> propertyFileMissing = s -> antPropertyFiles.stream().map(this::getAbsosolutePath).noneMatch(f -> getAbsosolutePath(s).equals(f));
		
		List<String> newAntPropertyFiles = new ArrayList<>(antPropertyFiles);			
		// Only missing files are appended. Entries already in Ant's list are never removed or
		// reordered.
		ivyPropFilesEditor.getFiles().stream()
			.filter(propertyFileMissing)
			.forEach(newAntPropertyFiles::add);
		
		// Ant preferences are written only when at least one file was added.
		if (newAntPropertyFiles.size() != antPropertyFiles.size()) {
			antPreferences.setCustomPropertyFiles(newAntPropertyFiles.toArray(new String[0]));
			antPreferences.updatePluginPreferences();
		}

	}

	private boolean checkPropertyFiles() {
		// BAD_PROPERTY_FILE_MESSAGE has the same text, so an earlier property-file error is
		// cleared here as well.
		if (BAD_MODULE_REPOSITORY_SETTINGS_MESSAGE.equals(getErrorMessage())) {
			setErrorMessage(null);
			setValid(true);
		}
		// The first entry that is not a regular file stops the check. An empty list passes.
		for (String propertyFile : ivyPropFilesEditor.getFiles()) {
			// Resolve the dynamic variables of the property file path.
			propertyFile = replaceDynVariable(propertyFile);

			if (!Files.isRegularFile(Paths.get(propertyFile))) {
				setErrorMessage(BAD_PROPERTY_FILE_MESSAGE);
				setValid(false);
				return false;
			}

		}
		return true;
	}
	
	/**
	 * 
	 * @param filePath path that may contain dynamic variables
	 * @return the absolute path with dynamic variables resolved
	 */
	private String getAbsosolutePath(String filePath) {
		// A relative path is resolved against the process working directory.
		return Paths.get(replaceDynVariable(filePath)).toAbsolutePath().toString();
	}
}
