package com.fenreren.eclipse.plugin.easyant4e.wizard.action;

import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ivyde.eclipse.cp.SettingsSetup;
import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.apache.ivyde.internal.eclipse.ui.preferences.IvyDEPreferenceStoreHelper;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Action to import an Ivy offline repository into {@code ~/.bravetor/repositories/<prefix><name>}.
 * If the repository to import is a zip file, it is unpacked.
 * If the directory already exists a suffix is used.
 */
public class ImportOfflineRepositoryAction {

	private final Path offlineRepo;
	private final String prefix;

	/**
	 * Creates a new {@link ImportOfflineRepositoryAction} with no prefix.
	 * 
	 * @param offlineRepo the offline repository to import
	 */
	public ImportOfflineRepositoryAction(Path offlineRepo) {
		// An empty prefix makes the target directory name equal to the source file name, minus any
		// ".zip".
		this(offlineRepo, ""); //$NON-NLS-1$
	}

	/**
	 * Creates a new {@link ImportOfflineRepositoryAction} with the given prefix.
	 * 
	 * @param offlineRepo the offline repository to import
	 * @param prefix the prefix to use on repositories stored in {@code ~/.bravetor/repositories}
	 */
	public ImportOfflineRepositoryAction(Path offlineRepo, String prefix) {
		this.offlineRepo = offlineRepo;
		this.prefix = prefix;
	}

	/**
	 * Run.
	 * 
	 * @param progressMonitor the progress monitor
	 * @throws ImportOfflineRepositoryException the import offline repository exception
	 * @return the path to the imported directory
	 */
	public Path run(IProgressMonitor progressMonitor) throws ImportOfflineRepositoryException {
		// The 100 work units are split as 20 for choosing the destination, 60 for unpacking or
		// copying, and 20 for updating settings.
		SubMonitor monitor = SubMonitor.convert(progressMonitor, 100);
		monitor.beginTask(MessageFormat.format(Messages.ImportOfflineRepositoryAction_Importing, offlineRepo), 100);

		Path repoDir = Paths.get(System.getProperty("user.home")); //$NON-NLS-1$
		repoDir = repoDir.resolve(".bravetor"); //$NON-NLS-1$
		repoDir = repoDir.resolve("repositories"); //$NON-NLS-1$
		try {

			if (!Files.isDirectory(repoDir)) {
				Files.createDirectories(repoDir);
			}

			monitor.subTask(Messages.ImportOfflineRepositoryAction_CheckingDestination);
			int suffix = 1;
			// Every ".zip" in the name is removed, not only a trailing one. For example
			// "a.zip.zip" gives "a" and "my.zipper" gives "myper".
			String repoName = offlineRepo.getFileName().toString().replace(".zip", ""); //$NON-NLS-1$ //$NON-NLS-2$
			Path targetDir = repoDir.resolve(prefix + repoName);
			// The first free name wins. If "<prefix>repo" exists, the next tries are "repo-1",
			// "repo-2" and so on, and these suffixed names do not carry the prefix.
			while (Files.isDirectory(targetDir)) {
				targetDir = repoDir.resolve(repoName + '-' + (suffix++));
			}
			// The target is created before unpacking, so an empty directory is left behind if the
			// import later fails.
			Files.createDirectories(targetDir);
			monitor.worked(20);

			// A regular file is always treated as a zip archive. Anything else, such as a
			// directory, is copied as a tree.
			if (Files.isRegularFile(offlineRepo)) {
				monitor.subTask(Messages.ImportOfflineRepositoryAction_Unpacking);
				unzip(monitor.newChild(60), offlineRepo, targetDir);
			} else {
				monitor.subTask(Messages.ImportOfflineRepositoryAction_Processing);
				copyDir(targetDir, offlineRepo);
				monitor.worked(60);
			}

			monitor.subTask(Messages.ImportOfflineRepositoryAction_UpdatingSettings);
			// This runs only after the content is in place, so the settings path never points at a
			// directory that failed to import.
			setIvySettingsPath(targetDir);
			monitor.worked(20);

			return targetDir;
		} catch (IOException ex) {
			// Only the message and the cause are kept. Callers receive the IOException as the
			// cause.
			throw new ImportOfflineRepositoryException(ex.getMessage(), ex);
		} finally {
			// This runs on both success and failure, so the caller's monitor is always closed.
			monitor.done();
		}
	}

	/**
	 * Sets the default ivy settings file.
	 * <p>
	 * This method replaces the ivy settings file that will be used by the Ivy facet
	 * and file link generation to resolve Ivy modules.
	 *
	 * @param targetDir
	 *            the directory of the Ivy Offline Repository.
	 */
	public static void setIvySettingsPath(Path targetDir) {
		// ivy settings.xml file
		Path ivySettingsPath = targetDir.resolve("ivysettings.xml"); //$NON-NLS-1$
		// Get IvyDE preference store (IvyDEPreferenceStoreHelper)
		IvyDEPreferenceStoreHelper storeHelper = IvyPlugin.getPreferenceStoreHelper();
		// Get IvyDE preference store variable
		SettingsSetup settingsSetup = storeHelper.getSettingsSetup();
		// Update ivy settings path with Offline Repo ivysettings.xml path
		settingsSetup.setIvySettingsPath(ivySettingsPath.toString());
		// Apply configuration
		storeHelper.setSettingsSetup(settingsSetup);
		// Effective change the global Ivy settings
		IPreferenceStore ivyPrefStore = IvyPlugin.getDefault().getPreferenceStore();
		// "ivy_conf_default_path" is given a value, but "ivy_conf_path" only gets a default, so an
		// explicit user value for "ivy_conf_path" still takes precedence.
		ivyPrefStore.setValue("ivy_conf_default_path", ivySettingsPath.toString()); //$NON-NLS-1$
		ivyPrefStore.setDefault("ivy_conf_path", ivySettingsPath.toString()); //$NON-NLS-1$
	}

	private static void copyDir(Path target, final Path source) throws IOException {
		// The source root maps to the target itself. Because the target already exists, the
		// FileAlreadyExistsException for the root is tolerated.
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Path targetdir = target.resolve(source.relativize(dir));
				try {
					// Files.copy on a directory creates an empty directory only. Its contents are
					// copied by visitFile.
					Files.copy(dir, targetdir);
				} catch (FileAlreadyExistsException e) {
					// An existing directory is accepted, but an existing file at that path is
					// rethrown as an error.
					if (!Files.isDirectory(targetdir))
						throw e;
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// There is no replace option, so a name clash fails the whole copy with
				// FileAlreadyExistsException.
				Files.copy(file, target.resolve(source.relativize(file)));
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void unzip(IProgressMonitor progressMonitor, Path zipFile, Path targetDirectory)
			throws IOException {
		try (ZipFile zip = new ZipFile(zipFile.toFile())) {
			int entriesCount = zip.size();
			// Each entry is worth 10 units. An empty zip gives 0 total work and creates nothing.
			SubMonitor monitor = SubMonitor.convert(progressMonitor, entriesCount * 10);
			monitor.beginTask(MessageFormat.format(Messages.ImportOfflineRepositoryAction_UnpackingZip, zipFile),
					entriesCount * 10);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			try {
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					monitor.subTask(
							MessageFormat.format(Messages.ImportOfflineRepositoryAction_UnpackingZipEntry, entry.getName()));
					if (entry.isDirectory()) {
						Files.createDirectories(resolveEntry(targetDirectory, entry));
					} else {
						Path targetFile = resolveEntry(targetDirectory, entry);
						// Parent directories are created because zip entries may list a file
						// before its directory, or omit the directory entry.
						Files.createDirectories(targetFile.getParent());
						// Without a replace option, a duplicate entry name fails with
						// FileAlreadyExistsException.
						try (InputStream in = zip.getInputStream(entry)) {
							Files.copy(in, targetFile);
						}
					}
					monitor.worked(10);
				}
			} finally {
				monitor.done();
			}
		}
	}

	/**
	 * Names such as "../x" normalize to a path outside the base and are rejected, so no entry can
	 * be written outside the target.
	 */
	private static Path resolveEntry(Path targetDirectory, ZipEntry entry) throws IOException {
		Path base = targetDirectory.toAbsolutePath().normalize();
		Path resolved = base.resolve(entry.getName()).normalize();
		// startsWith compares whole path elements, so a sibling like "target2" does not count as
		// inside "target".
		if (!resolved.startsWith(base)) {
			throw new IOException(MessageFormat.format("Entry is outside of the target directory: {0}", entry.getName())); //$NON-NLS-1$
		}
		return resolved;
	}
}
