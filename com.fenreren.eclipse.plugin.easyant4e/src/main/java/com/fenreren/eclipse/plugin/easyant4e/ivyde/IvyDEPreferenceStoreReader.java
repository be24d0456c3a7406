package com.fenreren.eclipse.plugin.easyant4e.ivyde;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseDynamicVariablesHelper;
import com.fenreren.eclipse.plugin.easyant4e.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ivyde.eclipse.cp.SettingsSetup;
import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.apache.ivyde.internal.eclipse.retrieve.StandaloneRetrieveSetup;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Reads the settings of the IvyDE plug-in.
 */
public class IvyDEPreferenceStoreReader {

	/** IvyDE's key of the Ivy settings path. */
	private static final String IVY_CONF_PATH = "ivy_conf_path"; //$NON-NLS-1$

	/**
	 * Detection rests on this opening sequence alone, so "${" anywhere in a path, closed or not,
	 * sends the path through variable substitution.
	 */
	private static final String PROPERTY_PREFIX = "${"; //$NON-NLS-1$

	/**
	 * Only static members; no instances are made.
	 */
	private IvyDEPreferenceStoreReader() {
	}

	/**
	 * @return the preference store of IvyDE
	 */
	public static IPreferenceStore getIvyDEPreferenceStore() {
		// This is IvyDE's own plug-in store, so values read from it are workspace-wide settings,
		// not per-project ones.
		return IvyPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * @return IvyDE's Ivy settings path as an absolute path, or null when it is not set
	 */
	public static String getIvySettingPath() {
		String path = getIvyDEPreferenceStore().getString(IVY_CONF_PATH);
		// IPreferenceStore.getString returns an empty string for an unset key, so empty and
		// whitespace-only values both count as not set.
		if (path.trim().isEmpty()) {
			return null;
		}
		return toAbsoluteOSPath(path);
	}

	/**
	 * @return IvyDE's Ivy settings file, or null when it is not set
	 */
	public static File getIvySettingFile() {
		String path = getIvySettingPath();
		return path == null ? null : new File(path);
	}

	/**
	 * @return the properties of IvyDE's property files; a file that cannot be read is logged and skipped
	 */
	public static Map<String, String> getIvyProperties() {
		Map<String, String> properties = new HashMap<>();
		for (String propertyFile : IvyPlugin.getPreferenceStoreHelper().getSettingsSetup().getRawPropertyFiles()) {
			Properties fileProperties = new Properties();
			// Each property file path is resolved the same way as the settings path, so variables
			// and relative paths are handled alike.
			try (InputStream in = Files.newInputStream(Paths.get(toAbsoluteOSPath(propertyFile)))) {
				fileProperties.load(in);
			} catch (IOException e) {
				EasyAnt4EclipseActivator.logWarn("Cannot read Ivy property file " + propertyFile, e); //$NON-NLS-1$
			}
			// Entries from later files replace same-named entries from earlier ones. A file that
			// could not be opened contributes nothing.
			for (String name : fileProperties.stringPropertyNames()) {
				properties.put(name, fileProperties.getProperty(name));
			}
		}
		return properties;
	}

	/**
	 * @param path
	 *            a path as written in IvyDE's settings
	 * @return true if the path refers to a property or an Eclipse dynamic variable
	 */
	public static boolean containsPropertyOrDynVariable(String path) {
		return path.contains(PROPERTY_PREFIX);
	}

	/**
	 * @param path
	 *            a path as written in IvyDE's settings: plain, {@code file:} URL, or with variables
	 * @return the absolute path in the form of the operating system
	 */
	public static String toAbsoluteOSPath(String path) {
		String resolved = path;
		if (containsPropertyOrDynVariable(resolved)) {
			// Substitution runs before decoding, so the decoding step sees the expanded text.
			resolved = EasyAnt4EclipseDynamicVariablesHelper.replaceDynamicVariable(resolved);
		}
		// File.getAbsolutePath resolves a relative result against the JVM working directory, not
		// the workspace or a project. For example, "ivysettings.xml" becomes "<working
		// dir>/ivysettings.xml".
		return new File(FileUtils.getDecodedPath(resolved)).getAbsolutePath();
	}

	/**
	 * @param project
	 *            a project
	 * @return the project's own IvyDE settings, or null when the project has none
	 */
	public static StandaloneRetrieveSetup getIvyProjectConfiguration(IProject project) {
		// Reads the project-scoped node under IvyDE's bundle name, with the same key as the global
		// setting. The null default separates "no project setting" from an empty one, and an empty
		// stored value still yields a setup.
		String path = new ProjectScope(project).getNode(IvyPlugin.getDefault().getBundle().getSymbolicName())
				.get(IVY_CONF_PATH, null);
		if (path == null) {
			return null;
		}
		SettingsSetup settingsSetup = new SettingsSetup();
		settingsSetup.setIvySettingsPath(path);
		StandaloneRetrieveSetup setup = new StandaloneRetrieveSetup();
		setup.setSettingsSetup(settingsSetup);
		return setup;
	}
}
