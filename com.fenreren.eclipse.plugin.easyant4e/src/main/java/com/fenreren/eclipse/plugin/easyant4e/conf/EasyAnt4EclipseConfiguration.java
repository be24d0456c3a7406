/*
 * Locates configuration files as java.io.File objects: the EasyAnt configuration shipped in this
 * plug-in's bundle, and the offline Ivy settings. The Ivy settings come from the offline
 * repository plug-in when it supplies a path, and otherwise from this bundle's repositories
 * folder. Bundle entries are passed through FileLocator.toFileURL so callers get a filesystem
 * path. IO failures are rethrown with a message naming the file that was wanted.
 */
package com.fenreren.eclipse.plugin.easyant4e.conf;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.offlinerepo.EasyAnt4EclipseOfflineRepoActivator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class EasyAnt4EclipseConfiguration {
	private static final String PLUGIN_REPOSITORIES_PATH = "repositories/";
	private static final String OFFLINE_IVYSETTINGS_PATH = PLUGIN_REPOSITORIES_PATH
			+ "ivysettings.xml";
	private static final String EASYANT_CONFIG_FILE_PATH = PLUGIN_REPOSITORIES_PATH
			+ "easyant-conf.xml";

	private EasyAnt4EclipseConfiguration() {
	}

	public static File getEasyAntConfFile() throws IOException {
		Bundle bundle = EasyAnt4EclipseActivator.getDefault().getBundle();
		URL easyantConfig = bundle.getEntry(EASYANT_CONFIG_FILE_PATH);
		try {
			// toFileURL gives a file: URL even when the bundle is packed, so the path can be
			// opened directly.
			return new File(FileLocator.toFileURL(easyantConfig).getPath());
		} catch (IOException ioException) {
			throw new IOException("Unable to get EasyAnt configuration file.",
					ioException);
		}
	}

	public static File getOfflineIvySettingsFile() throws IOException {
		Path offlineIvySettings = EasyAnt4EclipseOfflineRepoActivator
				.getDefaultOfflineRepositorySettingsFile();
		// A null path means the offline repository plug-in has none to offer, so the copy bundled
		// here is used.
		if (offlineIvySettings == null) {
			return getDefaultOfflineIvySettingsFile();
		} else {
			return offlineIvySettings.toFile();
		}
	}

	private static File getDefaultOfflineIvySettingsFile() throws IOException {
		Bundle offlineBundle = EasyAnt4EclipseOfflineRepoActivator.getDefault()
				.getBundle();
		offlineBundle.getDataFile(OFFLINE_IVYSETTINGS_PATH);
		Bundle defaultRepositoryBundle = EasyAnt4EclipseActivator.getDefault()
				.getBundle();
		// The default is read from this plug-in's bundle, not the offline one.
		URL defaultOfflineIvySettingsFile = defaultRepositoryBundle.getEntry(OFFLINE_IVYSETTINGS_PATH);
		try {
			return new File(FileLocator.toFileURL(defaultOfflineIvySettingsFile).getPath());
		} catch (IOException ioException) {
			throw new IOException("Unable to get default Ivy settings file.",
					ioException);
		}
	}
}
