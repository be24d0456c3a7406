package com.fenreren.eclipse.plugin.easyant4e.wizard.nls;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalization class.
 * <p>
 * In order to translate this file, add the language ISO 639 code in the file name before "messages.properties".
 * For French for example, copy this file in a file named "messages_fr.properties"
 * 
 * <p>
 * Warning: when a method or an attribute is added to this class, it is mandatory to update the
 * "messages.properties" file.
 *
 */
public class Messages extends NLS {

	/** Bundle name */
	private static final String BUNDLE_NAME = "com.fenreren.eclipse.plugin.easyant4e.wizard.nls.messages"; //$NON-NLS-1$

	/**
	 * Every public static String field here is filled by NLS from the key of the same name in
	 * messages.properties. Renaming a field means renaming its key too.
	 */
	public static String ExportBuildKitAction_AntExport;

	public static String ExportBuildKitAction_ErrorCreatingDirectory;

	/** The Constant ANTEXPORT_ERROR_MISSING_ANT_BUNDLE. */
	public static String ExportBuildKitAction_ErrorMissingAntBundle;

	/** The Constant ANTEXPORT_ERROR_MISSING_MODULEREPOSETTINGS. */
	public static String ExportBuildKitAction_ErrorMissingModuleRepoSettingsFile;

	/** The Constant ANTEXPORT_ERROR_MISSING_OFFLINEREPOSITORY_BUNDLE. */
	public static String ExportBuildKitAction_ErrorMissingOfflineRepoBundle;

	/** The Constant ANTEXPORT_ERROR_MISSING_OFFLINEREPOSITORY_ZIP. */
	public static String ExportBuildKitAction_ErrorMissingOfflineRepoZip;

	/** The Constant ANTEXPORT_EXPORTING. */
	public static String ExportBuildKitAction_ExportBuildKit;

	public static String ExportBuildKitAction_ExportCli;

	/** The Constant ANTEXPORT_INVALID_FILE_URL. */
	public static String ExportBuildKitAction_InvalidFileURL;

	/** The Constant ANTEXPORT_LOCATINGANTBUNDLE. */
	public static String ExportBuildKitAction_LocatingAntBundle;

	/** The Constant ANTEXPORT_LOCATINGOFFLINEREPOSITORYBUNDLE. */
	public static String ExportBuildKitAction_LocatingOfflineRepoBundle;

	/** The Constant ANTEXPORT_LOCATINGOFFLINEREPOSITORYZIP. */
	public static String ExportBuildKitAction_LocatingOfflineRepoZip;

	public static String ExportBuildKitAction_ProcessingBuildTypeRepo;

	public static String ExportBuildKitAction_ProcessingCLI;

	/** The Constant ANTEXPORT_UNPACKING. */
	public static String ExportBuildKitAction_Unpacking;

	public static String ExportBuildKitAction_ExportBuildTypeRepo;

	/** The Constant EXPORTBUILDKITWIZARD_ANTEXPORT_ERROR_MSG. */
	public static String ExportBuildKitWizard_ExportErrorMessage;

	/** The Constant EXPORTBUILDKITWIZARDPAGE_BROWSE_LABEL. */
	public static String ExportBuildKitWizardPage_BrowseLabel;

	/** The Constant EXPORTBUILDKITWIZARDPAGE_DIRECTORY_FIELD_LABEL. */
	public static String ExportBuildKitWizardPage_DirectoryFieldLabel;

	/** The Constant EXPORTBUILDKITWIZARDPAGE_ERROR_DIRECTORYNOTEMPTY. */
	public static String ExportBuildKitWizardPage_ErrorDirectoryNotEmpty;

	/** The Constant EXPORTBUILDKITWIZARDPAGE_ERROR_MISSING_DIRECTORY. */
	public static String ExportBuildKitWizardPage_ErrorMissingTargetDirectory;

	/** The Constant EXPORTBUILDKITWIZARDPAGE_FILE_DIALOG_TITLE. */
	public static String ExportBuildKitWizardPage_FileDialogTitle;

	/** The Constant EXPORTBUILDKITWIZARDPAGE_PAGE_DESCRIPTION. */
	public static String ExportBuildKitWizardPage_PageDescription;

	/** The Constant EXPORTBUILDKITWIZARDPAGE_PAGE_TITLE. */
	public static String ExportBuildKitWizardPage_PageTitle;

	/** The Constant IMPORTOFFLINEREPOSITORYACTION_CHECKINGDESTINATION. */
	public static String ImportOfflineRepositoryAction_CheckingDestination;

	/** The Constant IMPORTOFFLINEREPOSITORYACTION_IMPORTING. */
	public static String ImportOfflineRepositoryAction_Importing;

	/** The Constant IMPORTOFFLINEREPOSITORYACTION_PROCESSING. */
	public static String ImportOfflineRepositoryAction_Processing;

	/** The Constant IMPORTOFFLINEREPOSITORYACTION_UNPACKING. */
	public static String ImportOfflineRepositoryAction_Unpacking;

	/** The Constant IMPORTOFFLINEREPOSITORYACTION_UNPACKINGZIP. */
	public static String ImportOfflineRepositoryAction_UnpackingZip;

	/** The Constant IMPORTOFFLINEREPOSITORYACTION_UNPACKINGZIPENTRY. */
	public static String ImportOfflineRepositoryAction_UnpackingZipEntry;

	/** The Constant IMPORTOFFLINEREPOSITORYACTION_UPDATINGSETTINGS. */
	public static String ImportOfflineRepositoryAction_UpdatingSettings;

	/**
	 * Fields without a matching key are left with a placeholder message by NLS rather than
	 * failing, so a missing key is easy to overlook.
	 */
	public static String ImportOfflineRepositoryWizard_ImportError;

	public static String ImportOfflineRepositoryWizardPage_SelectArchiveLabel;
	public static String ImportOfflineRepositoryWizardPage_ArchiveDialogTitle;
	public static String ImportOfflineRepositoryWizardPage_Description;
	public static String ImportOfflineRepositoryWizardPage_InvalidZipNoSettingsFile;
	public static String ImportOfflineRepositoryWizardPage_InvalidDirectoryNoSettingsFile;

	public static String ImportOfflineRepositoryWizardPage_Browse;
	public static String ImportOfflineRepositoryWizardPage_SelectDirectoryLabel;
	public static String ImportOfflineRepositoryWizardPage_DirectoryDialogTitle;

	/** The Constant IMPORTOFFLINEREPOSITORYWIZARDPAGE_PAGE_TITLE. */
	public static String ImportOfflineRepositoryWizardPage_Title;

	/**
	 * Title for "pick new project" page.
	 */
	public static String NewEasyAntProjectTitle;
	/**
	 * Title for "create new project" page.
	 */
	public static String NewEasyAntProjectPageTitle;
	/**
	 * Description of the "create new project" page.
	 */
	public static String NewEasyAntProjectPageDescription;
	/**
	 * Title for "pick new module" page.
	 */
	public static String NewModulePageTitle;
	/**
	 * Description of the "pick new module" page.
	 */
	public static String NewModulePageDescription;

	/**
	 * Title for "create addon library project" page.
	 */
	public static String NewAddonLibraryProjectTitle;

	/** Loads the message bundle. */
	static {
		// This must run before any field is read. The static initializer guarantees it on first
		// access to the class.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/** Private constructor. */
	private Messages() {
		// No instantiation for this class
	}

}
