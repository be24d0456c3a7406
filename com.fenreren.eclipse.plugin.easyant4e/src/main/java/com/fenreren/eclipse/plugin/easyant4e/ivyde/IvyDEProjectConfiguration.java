package com.fenreren.eclipse.plugin.easyant4e.ivyde;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseException;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.ivyde.internal.eclipse.retrieve.StandaloneRetrieveSetup;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * This class contains some utility method to access project configuration for IvyDE plugin.
 */
public class IvyDEProjectConfiguration {
	private static final String IVYDE_CLASSPATH_CONTAINER = "org.apache.ivyde.eclipse.cpcontainer.IVYDE_CONTAINER";

	private static final String IVY_SETTINGS_FILE = "ivysettings.xml";

	private static final String IVY_MODULE_FILE = "module.ivy";

	private static final String IVY_BUILD_FILE = "module.ant";

	private static final String IVY_CLASSPATH_NODE_SEPARATOR = "&";

	private static final String IVY_CLASSPATH_NODE_VALUE_SEPARATOR = "=";

	private static final String IVY_CLASSPATH_MODULE_FILE_NODE = "ivyXmlPath";

	/**
	 * Disabled constructor.
	 */
	private IvyDEProjectConfiguration() {
		super();
	}

	/**
	 * Get the absolute path for the module.ivy file of this project. File could be located at another place then root
	 * directory.
	 *
	 * @param project
	 *            The project to find module.ivy
	 * @return A path.
	 * @throws EasyAnt4EclipseException
	 *             If the file cannot be found.
	 */
	public static String getIvyModulePath(final IProject project) throws EasyAnt4EclipseException {
		final IJavaProject javaProject = getJavaProject(project);
		if (javaProject != null) {
			try {
				IClasspathEntry[] classpathEntries = javaProject.getRawClasspath();
				for (final IClasspathEntry entry : classpathEntries) {
					if (entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
						final String[] entrySegments = entry.getPath().segments();
						if (entrySegments.length > 0) {
							if (IVYDE_CLASSPATH_CONTAINER.equals(entrySegments[0])) {
								// Assumes the IvyDE container path has a second segment holding
								// its configuration; a container path with only one segment throws
								// ArrayIndexOutOfBoundsException here.
								final String configuration = entrySegments[1];
								// The configuration is a query-like string of "key=value" pairs
								// joined by "&".
								final String[] configs = configuration.split(IVY_CLASSPATH_NODE_SEPARATOR);
								for (final String conf : configs) {
									// Matches by prefix only, so any key starting with
									// "ivyXmlPath" is taken. The first match ends the search, even
									// in later containers.
									if (conf.startsWith(IVY_CLASSPATH_MODULE_FILE_NODE)) {
										// Takes only the text between the first and second "="; a
										// value containing "=" is truncated, and a key without "="
										// throws ArrayIndexOutOfBoundsException.
										final String ivyXmlPath = conf.split(IVY_CLASSPATH_NODE_VALUE_SEPARATOR)[1];
										// Values with property or dynamic variable references are
										// resolved by the preference reader; plain values are
										// taken as paths relative to the project.
										if (IvyDEPreferenceStoreReader.containsPropertyOrDynVariable(ivyXmlPath)) {
											return IvyDEPreferenceStoreReader.toAbsoluteOSPath(ivyXmlPath);
										} else {
											return project.getFile(ivyXmlPath).getLocation().makeAbsolute().toOSString();
										}
									}
								}
							}
						}
					}
				}
			} catch (final JavaModelException e) {
				// A classpath read failure is only logged, then lookup falls through to the
				// project root file.
				EasyAnt4EclipseActivator
						.logError(String.format("Cannot read classpath entries for project '%s'.", project.getName()));
			}
		}

		// Fallback for non-Java projects, projects without an IvyDE container, or containers
		// lacking an ivyXmlPath entry.
		final IFile moduleFile = project.getFile(IVY_MODULE_FILE);
		if (moduleFile.exists()) {
			return moduleFile.getLocation().makeAbsolute().toOSString();
		} else {
			throw new EasyAnt4EclipseException(
					(String.format("Cannot find '%s' file for project '%s'.", IVY_MODULE_FILE, project.getName())), null);
		}
	}

	/**
	 * Get the module.ant build file located in the same directory as the module.ivy file.
	 *
	 * @param project
	 *            The project to find the build file
	 * @return The absolute path to the module.ant file, or null if not found
	 * @throws EasyAnt4EclipseException
	 */
	public static String getIvyBuildFilePath(final IProject project) throws EasyAnt4EclipseException {
		final File ivyModuleFile = new File(getIvyModulePath(project));
		final File ivyModuleParentDir = ivyModuleFile.getParentFile();
		// Lists the directory and filters by exact name, so the comparison is case-sensitive
		// regardless of file system.
		final String[] matchingFiles = ivyModuleParentDir.list(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return name.equals(IVY_BUILD_FILE);
			}
		});
		// list() returns null if the parent is not a readable directory; in that case, or with no
		// match, null is returned instead of throwing.
		if (matchingFiles != null && matchingFiles.length == 1) {
			return ivyModuleParentDir.getAbsolutePath() + File.separator + matchingFiles[0];
		}
		return null;
	}

	/**
	 * Get the path for the ivysettings.xml file of this project, looking first in the preference store, then in the
	 * project configuration, then in the project root directory.
	 *
	 * @param project
	 *            The project to find ivysettings.xml
	 * @return A path.
	 * @throws EasyAnt4EclipseException
	 *             If the file cannot be found.
	 */
	public static String getIvySettingsPath(final IProject project) throws EasyAnt4EclipseException {
		// Try to get standard preference store value.
		String pathToIvySetting = IvyDEPreferenceStoreReader.getIvySettingPath();
		// A global preference always wins over any project-specific setting, even if the project
		// defines its own.
		if (pathToIvySetting != null) {
			return pathToIvySetting;
		}

		// Try the project specific configuration.
		final StandaloneRetrieveSetup specificProjectConf = IvyDEPreferenceStoreReader
				.getIvyProjectConfiguration(project);
		if (specificProjectConf != null) {
			pathToIvySetting = specificProjectConf.getSettingsSetup().getRawIvySettingsPath();
			if (pathToIvySetting != null) {
				return IvyDEPreferenceStoreReader.toAbsoluteOSPath(pathToIvySetting);
			}
		}

		// Fall back on the file in the project root directory.
		final IFile ivySettingsFile = project.getFile(IVY_SETTINGS_FILE);
		if (ivySettingsFile.exists()) {
			return ivySettingsFile.getLocation().makeAbsolute().toOSString();
		} else {
			throw new EasyAnt4EclipseException((String.format("Cannot find '%s'.", IVY_SETTINGS_FILE)), null);
		}
	}

	/**
	 * Returns null both for non-Java projects and when the nature check fails, so callers cannot
	 * tell the two apart.
	 */
	private static IJavaProject getJavaProject(final IProject project) {
		try {
			if (!project.hasNature(JavaCore.NATURE_ID)) {
				return null;
			}
			return JavaCore.create(project);
		} catch (final CoreException e) {
			return null;
		}
	}
}
