/*
 * Unpacks each zip in the bundle's repositories folder into a folder of the same name in the
 * bundle's data area, and reports where each one lives. getRepositories enumerates the archives
 * and calls install only when the target folder is missing. install extracts into a temporary
 * sibling and then moves it into place. The method is synchronized, so two callers in this runtime
 * cannot unpack the same archive at once. An archive that fails to install is logged and left out
 * of the returned map.
 */
package com.fenreren.eclipse.plugin.easyant4e.offlinerepo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.ILog;
import org.osgi.framework.Bundle;

/**
 * Installs the repository archives of this bundle ({@code repositories/<name>.zip}) once into the
 * bundle's data area.
 */
public class EasyAnt4EclipseOfflineRepoInstaller {

	/**
	 * Used both as the entry folder inside the bundle and as the subfolder of the data area, so
	 * repositories/x.zip is installed as data-area repositories/x.
	 */
	private static final String REPOSITORIES = "repositories"; //$NON-NLS-1$

	private static final String ZIP = ".zip"; //$NON-NLS-1$

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private EasyAnt4EclipseOfflineRepoInstaller() {
	}

	/**
	 * @return the installed repositories: repository name to installed folder
	 */
	public static synchronized Map<String, String> getRepositories() {
		// A TreeMap, so the result is ordered by repository name.
		Map<String, String> repositories = new TreeMap<>();
		Bundle bundle = EasyAnt4EclipseOfflineRepoActivator.getDefault().getBundle();
		// The search is not recursive, so only zips lying directly in repositories are found.
		// findEntries returns null when nothing matches, which the loop condition allows for.
		Enumeration<URL> archives = bundle.findEntries(REPOSITORIES, "*" + ZIP, false); //$NON-NLS-1$
		while (archives != null && archives.hasMoreElements()) {
			URL archive = archives.nextElement();
			// Keeps the last path segment and drops the suffix, for example
			// "/repositories/bravetor-build-repository.zip" becomes
			// "bravetor-build-repository.zip" and then "bravetor-build-repository".
			String fileName = archive.getPath().substring(archive.getPath().lastIndexOf('/') + 1);
			String name = fileName.substring(0, fileName.length() - ZIP.length());
			File folder = bundle.getDataFile(REPOSITORIES + '/' + name);
			try {
				// An existing folder counts as a finished install, because install creates it only
				// by the final move. It is not unpacked again, even if the archive has changed.
				if (!folder.isDirectory()) {
					install(archive, folder.toPath());
				}
				// Reached only after a successful install or when the folder already exists, so
				// every name in the map has a folder.
				repositories.put(name, folder.getAbsolutePath());
			} catch (IOException e) {
				// The failure is logged and the loop goes on with the next archive.
				ILog.of(bundle).error("Cannot install repository " + name, e); //$NON-NLS-1$
			}
		}
		return repositories;
	}

	/**
	 * Unpacks into a sibling folder first, so that a failed install leaves no half-filled folder.
	 */
	private static void install(URL archive, Path folder) throws IOException {
		// The parent has to exist before a temporary directory can be created inside it.
		Files.createDirectories(folder.getParent());
		// The temporary directory is created in the same parent and named after the target, so the
		// final move stays within one directory.
		Path unpacked = Files.createTempDirectory(folder.getParent(), folder.getFileName().toString());
		try (InputStream in = archive.openStream(); ZipInputStream zip = new ZipInputStream(in)) {
			// A zip need not list directory entries before its files, so file entries also create
			// their parent folders.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				Path target = unpacked.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					// Copies only the current entry's bytes from the stream. Without
					// REPLACE_EXISTING, a duplicate entry name throws FileAlreadyExistsException.
					Files.copy(zip, target);
				}
			}
		}
		// Runs after the stream is closed, so the target folder appears only once every entry has
		// been written.
		Files.move(unpacked, folder);
	}
}
