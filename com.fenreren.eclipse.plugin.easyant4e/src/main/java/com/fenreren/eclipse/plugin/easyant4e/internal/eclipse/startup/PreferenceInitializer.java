package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.startup;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Fills IvyDE's preference store on startup so it points at a settings file, copying the embedded
 * one when no path exists yet.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/** Stored path of the internal ivysettings file */
	public static final String IVYSETTINGS_DEFAULT_PATH_PREF_NAME = "ivy_conf_default_path";
		
	/** Target path of Internal ivysettings file */
	public static final String IVYSETTINGS_PATH_DEFAULT_VALUE = System.getProperty("user.home") + File.separator + ".bravetor" + File.separator + "bravetor-ivysettings-5.4.xml";
	
	/** Initial internal default ivy.settings.xml file */
	private static final String IVYSETTINGS_RESOURCE = "/resources/bravetor-ivysettings-5.4.xml";
	
	@Override
	public void initializeDefaultPreferences() {
		
		EasyAnt4EclipseActivator.getDefault().logInfo("Initializing IvyDE default preferences");
		
		initIvyDEPreferences();
	}

	/**
	 * Initialize IvyDE preferences
	 */
	private void initIvyDEPreferences() {
		
		IPreferenceStore ivyStore = IvyPlugin.getDefault().getPreferenceStore();
		
		// Set the default Ivy settings file
		
		String defaultIvySettingsPathPref = ivyStore.getString(IVYSETTINGS_DEFAULT_PATH_PREF_NAME);		
		
		// A non-empty stored path means an earlier launch already chose the settings file; only
		// the "ivy_conf_path" default is refreshed, so a path the user set in IvyDE is kept.
		if (defaultIvySettingsPathPref !=null && !defaultIvySettingsPathPref.isEmpty()){
			
			// Already set		
			EasyAnt4EclipseActivator.getDefault().logInfo("Workspace already created - Ivy settings file preference already set at " + 
					defaultIvySettingsPathPref);
			
			// Make sure that at this time, we are considering this file as default one
			ivyStore.setDefault("ivy_conf_path", defaultIvySettingsPathPref);
			
		}else{
			
			// First launch for this workspace: a settings path already present in IvyDE is
			// preferred over copying the embedded file.
			String ivySettingsPathPref = ivyStore.getString("ivy_conf_path");
			
			if (ivySettingsPathPref!=null && !ivySettingsPathPref.isEmpty()){
				
				// Only the default value to update
				EasyAnt4EclipseActivator.getDefault().logInfo("Workspace creation - Using " +
						ivySettingsPathPref + " as the default Ivy settings file path");
				
				// Recording the path marks the workspace as initialized, so later launches take
				// the first branch and skip the copy.
				ivyStore.setValue(IVYSETTINGS_DEFAULT_PATH_PREF_NAME, ivySettingsPathPref);
				
				ivyStore.setDefault("ivy_conf_path", ivySettingsPathPref);
				
			}else{
				
				// Set the path given by the internal ivysettings file
				EasyAnt4EclipseActivator.getDefault().logInfo("Workspace creation - Copying default Ivy settings file to " +
						IVYSETTINGS_PATH_DEFAULT_VALUE);
				
				// The copy is attempted before the path is stored; if it fails, only an error is
				// logged and the path is still recorded.
				copyDefaultIvySettingsFile();
				
				// Notify that this is the right one for the current workspace
				ivyStore.setValue(IVYSETTINGS_DEFAULT_PATH_PREF_NAME, IVYSETTINGS_PATH_DEFAULT_VALUE);
				
				// Remember it for next launches
				ivyStore.setDefault("ivy_conf_path", IVYSETTINGS_PATH_DEFAULT_VALUE);
			}
		}

		// Set the IvyDE resolve-on-startup mode
		ivyStore.setValue("resolveOnStartup", 2);	
	}
	
	/** 
	 * Copy the default <code>ivysettings.xml</code> file embedded in the plug-in jar in
	 * <code>/resources/bravetor-ivysettings-5.4.xml</code>
	 */
	private void copyDefaultIvySettingsFile() {
		// Use try-with-resources to ensure that streams are closed
		try (InputStream is = getClass().getResourceAsStream(IVYSETTINGS_RESOURCE)) {
			if (is != null) {

				// Fixed location under the user home, so every workspace on this account shares
				// one copied file.
				File f = new File(IVYSETTINGS_PATH_DEFAULT_VALUE);

				// An existing file is never overwritten, so user edits survive a new workspace.
				if (f.exists()) {

					// Should not occur as this is called at first startup
					EasyAnt4EclipseActivator.getDefault().logInfo("Ivy settings file already exists.");

				} else {

					// Be sure its parent exists
					f.getParentFile().mkdir();

					// Perform the copy : the target file will be created but not its parent if not existing
					Files.copy(is, f.toPath());
					
				}
			} else {

				// Normally not possible except if the file was removed from the deployed jar 

				EasyAnt4EclipseActivator.getDefault().logError("Cannot access to internal ivy settings file");

			}
		} catch (IOException e) {
			EasyAnt4EclipseActivator.getDefault().logError("Cannot copy ivy settings file", e);
		}
	}
}
