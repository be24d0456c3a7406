/*
 * Imports, once per installation, the first archive found under the installation's repositories
 * directory that contains an ivysettings.xml entry. earlyStartup checks and sets a preference
 * flag, then queues importRepositories on the UI thread. That method runs a progress dialog whose
 * worker walks the directory and hands the first matching archive to importRepo. importRepo either
 * reuses an extraction location cached in configuration-scope preferences, or runs
 * ImportOfflineRepositoryAction and caches its output path, which is then saved. Failures are
 * logged rather than rethrown.
 */
package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.startup;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ImportOfflineRepositoryAction;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ImportOfflineRepositoryException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Imports the first offline repository found in the repositories directory of the installation and populates accordingly the Ivy
 * Settings.<br>
 * When the property {@link OfflineRepositoryImporter#PRODUCT_ID_PROPERTY} is set, its value is used as a prefix for the import.
 */
public class OfflineRepositoryImporter implements IStartup {

	private static final String IVYSETTINGS_XML = "ivysettings.xml";

	private static final String PREF_OFFLINE_REPOSITORIES_IMPORTED = "easyant_offline_repositories_imported";

	private static final String REPO_URI = "platform:/base/../repositories";

	public static final String PRODUCT_ID_PROPERTY = "bravetor.product.id";

	@Override
	public void earlyStartup() {
		IPreferenceStore store = EasyAnt4EclipseActivator.getDefault().getPreferenceStore();
		if (!store.getBoolean(PREF_OFFLINE_REPOSITORIES_IMPORTED)) {
			// The flag is set before the import is even scheduled, so an import that fails is not
			// attempted again while the flag stays set.
			store.setValue(PREF_OFFLINE_REPOSITORIES_IMPORTED, true);

			Display display = PlatformUI.getWorkbench().getDisplay();
			// earlyStartup is called off the UI thread, so the dialog work is posted to the
			// display thread.
			display.asyncExec(() -> {
				importRepositories(store, display);
			});
		}

	}

	/**
	 * Look for offline repositories and import the first one (if any).
	 * 
	 * @param store
	 *            the plug-in preference store.
	 * @param display
	 *            SWT Display.
	 */
	private void importRepositories(final IPreferenceStore store, Display display) {
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(display.getActiveShell());
		try {
			// The runnable is forked into a separate thread and cannot be cancelled; checked
			// IOExceptions cannot leave the lambda, so they are wrapped here and unwrapped again
			// at the InvocationTargetException handler.
			pmd.run(true, false, (IProgressMonitor monitor) -> {
				try {
					Path repositoriesDir = getRepositoriesDir();
					if (!repositoriesDir.toFile().exists()) {
						// A missing repositories directory ends the import silently, with nothing
						// logged.
						return; // skip and hope it's expected
					}

					// take the first available offline repository
					Optional<Path> repos;
					// Files.walk descends into subdirectories, and findFirst keeps whichever
					// archive the walk reaches first; try-with-resources closes the directory
					// stream.
					try (Stream<Path> walk = Files.walk(repositoriesDir)) {
						repos = walk.filter(OfflineRepositoryImporter::isRepository).findFirst();
					}
					if (repos.isPresent()) {
						Path offlineRepo = repos.get();
						SubMonitor subMon = SubMonitor.convert(monitor, 10);
						subMon.beginTask("Importing offline repository ...", 10);
						try {
							// the import location is cached in the configuration scope
							ScopedPreferenceStore configurationStore = new ScopedPreferenceStore(ConfigurationScope.INSTANCE,
									EasyAnt4EclipseActivator.getDefault().getBundle().getSymbolicName());
							importRepo(offlineRepo, subMon, configurationStore);
							// Saving persists the cache entry that importRepo just wrote.
							configurationStore.save();
						} finally {
							subMon.done();
						}
					}
				} catch (IOException ex) {
					throw new InvocationTargetException(ex);
				}
			});
		} catch (InvocationTargetException e) {
			EasyAnt4EclipseActivator.logError(e.getTargetException().getMessage(), e.getTargetException());
		} catch (InterruptedException e) {
			EasyAnt4EclipseActivator.logError(e.getMessage(), e);
		}

	}

	private static Path getRepositoriesDir() throws IOException {
		URL url = new URL(REPO_URI);
		url = FileLocator.resolve(url);
		url = FileLocator.toFileURL(url);
		String urlStr = url.toString();
		// Whitespace is percent-encoded so that URI.create accepts the path, e.g. "/opt/my repos"
		// becomes "/opt/my%20repos"; any other illegal character still fails and becomes an
		// IOException.
		urlStr = urlStr.replaceAll("\\s", "%20");
		try {
			return new File(URI.create(urlStr)).toPath();
		} catch (IllegalArgumentException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	private static boolean isRepository(Path p) {
		boolean result = false;
		// Directories are skipped; a regular file that is not a zip makes ZipFile throw, which is
		// logged as a warning and treated as not a repository.
		if (Files.isRegularFile(p)) {
			try (ZipFile file = new ZipFile(p.toFile())) {
				// an archive containing an Ivy settings file is considered a repository
				result = file.getEntry(IVYSETTINGS_XML) != null;
			} catch (IOException ex) {
				EasyAnt4EclipseActivator.logWarn(ex.getMessage());
			}
		}
		return result;
	}

	private static void importRepo(Path offlineRepository, IProgressMonitor monitor, IPreferenceStore store) {
		try {
			// The cache key is only the archive's file name, so archives with the same name in
			// different folders share one entry.
			String key = offlineRepository.getFileName().toString();
			// check cache
			if (store.contains(key)) {
				// The cached path is reused only if ivysettings.xml is still present there;
				// otherwise the archive is imported again.
				Path outputPath = Paths.get(store.getString(key));
				Path ivySettingsPath = outputPath.resolve(IVYSETTINGS_XML);
				// check that ivysetting still exists
				if (ivySettingsPath.toFile().exists()) {
					// reindex/reuse the location
					ImportOfflineRepositoryAction.setIvySettingsPath(outputPath);
					return;
				}
			}
			// A property value of "abc" gives the prefix "abc-"; when the property is unset or
			// empty, no prefix is used.
			String prefix = System.getProperty(PRODUCT_ID_PROPERTY, "");
			if (prefix.length() > 0) {
				prefix += '-';

			}

			// import in a subdirectory
			Path outputPath = new ImportOfflineRepositoryAction(offlineRepository, prefix).run(monitor);
			// The location is cached only when the action succeeds; on
			// ImportOfflineRepositoryException nothing is stored.
			store.putValue(key, outputPath.toString());
		} catch (ImportOfflineRepositoryException ex) {
			EasyAnt4EclipseActivator.logError(ex.getMessage(), ex);
		}
	}

}
