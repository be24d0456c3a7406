package com.fenreren.eclipse.plugin.easyant4e.util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

/**
 * Some utility methods for files.
 */
public class FileUtils {

	/**
	 * Disabled constructor.
	 */
	private FileUtils() {
		super();
	}

	/**
	 * Decodes the given path into a path. Note, works only with local file system.
	 *
	 * @param path
	 *            An encoded path. Note, could be a URL.
	 * @return The decoded path or unchanged path if it can't be decoded
	 */
	public static String getDecodedPath(final String path) {
		try {
			// Only a well-formed URL whose URI maps to the default file system is converted, e.g.
			// "file:/tmp/a%20b" becomes "/tmp/a b". Any non-URL string is returned as given;
			// non-file schemes make Paths.get throw rather than fall back.
			return Paths.get(new URL(path).toURI()).toFile().getAbsolutePath();
		} catch (final MalformedURLException | URISyntaxException e) {
			return path;
		}
	}
}
