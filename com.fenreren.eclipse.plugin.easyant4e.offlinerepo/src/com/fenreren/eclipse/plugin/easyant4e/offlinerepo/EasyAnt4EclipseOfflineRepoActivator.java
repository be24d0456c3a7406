package com.fenreren.eclipse.plugin.easyant4e.offlinerepo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle that ships the offline build repository.
 */
public class EasyAnt4EclipseOfflineRepoActivator extends Plugin {

	/** Name of the build repository shipped by this bundle. */
	static final String BUILD_REPOSITORY = "bravetor-build-repository"; //$NON-NLS-1$

	/**
	 * Set only between start and stop; at any other time getDefault returns null and
	 * getRepositories fails on the bundle lookup.
	 */
	private static EasyAnt4EclipseOfflineRepoActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after super.start has succeeded, so no caller sees a half-started
		// plug-in.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers stop reaching the bundle as soon as shutdown
		// begins.
		plugin = null;
		super.stop(context);
	}

	public static EasyAnt4EclipseOfflineRepoActivator getDefault() {
		return plugin;
	}

	/**
	 * @return the Ivy settings file of the installed build repository, or null when there is none
	 * @throws IOException
	 *             if the installed folder cannot be read
	 */
	public static Path getDefaultOfflineRepositorySettingsFile() throws IOException {
		String repository = EasyAnt4EclipseOfflineRepoInstaller.getRepositories().get(BUILD_REPOSITORY);
		if (repository == null) {
			return null;
		}
		Path settings = Paths.get(repository, "ivysettings.xml"); //$NON-NLS-1$
		// toRealPath resolves links and needs the file to exist, so a file removed after the check
		// ends in an IOException rather than null.
		return Files.isRegularFile(settings) ? settings.toRealPath() : null;
	}
}
