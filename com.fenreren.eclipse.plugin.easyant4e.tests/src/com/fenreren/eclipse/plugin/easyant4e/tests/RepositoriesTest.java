/*
 * Tests importing offline repositories into ~/.bravetor/repositories: through the wizard, through
 * the host's import extension, through the action directly, and automatically at first start. It
 * also tests exporting a build kit. Each import is checked by the unpacked ivysettings.xml and by
 * IvyDE's ivy_conf_path pointing at it, and restore resets IvyDE after each test. The repositories
 * folder is real and is not emptied between tests, so a second import of a name already taken
 * lands in a folder with "-1" added.
 */
package com.fenreren.eclipse.plugin.easyant4e.tests;

import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.button;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.click;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.find;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.waitUntil;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.startup.OfflineRepositoryImporter;
import com.fenreren.eclipse.plugin.easyant4e.wizard.ExportBuildKitWizard;
import com.fenreren.eclipse.plugin.easyant4e.wizard.ImportOfflineRepositoryWizard;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ImportOfflineRepositoryAction;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ImportOfflineRepositoryActionWrapper;
import com.fenreren.eclipse.plugin.easyant4e.wizard.action.ImportOfflineRepositoryException;

public class RepositoriesTest {

	/**
	 * Minimal settings content; the import only checks that ivysettings.xml is present at the
	 * root.
	 */
	private static final String SETTINGS = "<ivysettings/>";

	/**
	 * The plug-in preference that marks the first-start import as done.
	 */
	private static final String IMPORTED_FLAG = "easyant_offline_repositories_imported";

	private final IPreferenceStore ivy = IvyPlugin.getDefault().getPreferenceStore();

	private final Path repositories = Paths.get(System.getProperty("user.home"), ".bravetor", "repositories");

	@TempDir
	Path dir;

	@AfterEach
	public void restore() {
		Workbench.restoreIvyDE();
	}

	/**
	 * The path where a repository's settings file is expected after import.
	 */
	private String ivySettingsOf(String repository) {
		return repositories.resolve(repository).resolve("ivysettings.xml").toString();
	}

	/** A folder, then a zip of the same name, imported into ~/.bravetor/repositories, and IvyDE points at each. */
	@Test
	public void importsWithTheWizard() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("repo11"));
		Files.writeString(folder.resolve("ivysettings.xml"), SETTINGS);
		WizardDialog dialog = Workbench.open(new ImportOfflineRepositoryWizard());
		// Switches the page to directory mode. Text 0 is the directory field and Text 1 the
		// archive field.
		click(button(dialog.getShell(), "Select root directory:"));
		find(dialog.getShell(), Text.class).get(0).setText(folder.toString());
		click(button(dialog.getShell(), "Finish"));
		assertTrue(Files.isRegularFile(Paths.get(ivySettingsOf("repo11"))));
		assertEquals(ivySettingsOf("repo11"), ivy.getString("ivy_conf_path"));

		// The zip helper takes alternating entry names and contents.
		Path archive = zip(dir.resolve("zip/repo11.zip"), "ivysettings.xml", SETTINGS, "org/mod/ivy.xml", "<ivy-module/>");
		dialog = Workbench.open(new ImportOfflineRepositoryWizard());
		find(dialog.getShell(), Text.class).get(1).setText(archive.toString());
		click(button(dialog.getShell(), "Finish"));
		// repo11 already exists from the folder import above, so the zip of the same name goes
		// into repo11-1 and the existing folder is kept.
		assertTrue(Files.isRegularFile(repositories.resolve("repo11-1/org/mod/ivy.xml")));
		assertEquals(ivySettingsOf("repo11-1"), ivy.getString("ivy_conf_path"));
	}

	/** The import page refuses a folder or a zip without ivysettings.xml. */
	@Test
	public void refusesARepositoryWithoutSettings() throws Exception {
		WizardDialog dialog = Workbench.open(new ImportOfflineRepositoryWizard());
		try {
			// The zip holds only x.txt, with no ivysettings.xml at its root.
			find(dialog.getShell(), Text.class).get(1).setText(zip(dir.resolve("empty.zip"), "x.txt", "x").toString());
			assertEquals("The archive does not hold ivysettings.xml at its root.", dialog.getCurrentPage().getErrorMessage());
			click(button(dialog.getShell(), "Select root directory:"));
			find(dialog.getShell(), Text.class).get(0).setText(dir.toString());
			assertEquals("The directory does not hold ivysettings.xml.", dialog.getCurrentPage().getErrorMessage());
			// An incomplete page keeps Finish disabled.
			assertFalse(dialog.getCurrentPage().isPageComplete());
		} finally {
			dialog.close();
		}
	}

	/** The host's import-file extension imports the same way. */
	@Test
	public void importsForTheHost() throws Exception {
		Path archive = zip(dir.resolve("repo12.zip"), "ivysettings.xml", SETTINGS);
		// doImport is the entry point that the host's import extension calls.
		new ImportOfflineRepositoryActionWrapper().doImport(archive.toFile(), new NullProgressMonitor());
		assertTrue(Files.isRegularFile(Paths.get(ivySettingsOf("repo12"))));
		assertEquals(ivySettingsOf("repo12"), ivy.getString("ivy_conf_path"));
	}

	/** A zip entry that would land outside the target is refused. */
	@Test
	public void refusesAnEntryOutsideTheTarget() throws Exception {
		// "../escaped.txt" would resolve to a sibling of the target folder, directly inside
		// repositories.
		Path archive = zip(dir.resolve("evil.zip"), "ivysettings.xml", SETTINGS, "../escaped.txt", "x");
		assertThrows(ImportOfflineRepositoryException.class,
				() -> new ImportOfflineRepositoryAction(archive).run(new NullProgressMonitor()));
		// Besides the exception, nothing may have been written outside the target.
		assertFalse(Files.exists(repositories.resolve("escaped.txt")));
	}

	/** At the first start the first archive in <installation>/../repositories is imported once, and its place kept. */
	@Test
	public void importsAtFirstStart() throws Exception {
		// platform:/base is the installation location, and ../repositories is the folder next to
		// it.
		URL location = FileLocator.toFileURL(FileLocator.resolve(new URL("platform:/base/../repositories")));
		// toFileURL leaves spaces unescaped and URI.create rejects them, so they are replaced with
		// %20 first.
		Path installed = Paths.get(URI.create(location.toString().replaceAll("\\s", "%20")));
		zip(installed.resolve("offline6.zip"), "ivysettings.xml", SETTINGS);
		IPreferenceStore store = EasyAnt4EclipseActivator.getDefault().getPreferenceStore();
		// Clears the flag so that earlyStartup behaves as on a first start.
		store.setValue(IMPORTED_FLAG, false);

		new OfflineRepositoryImporter().earlyStartup();
		// The import at start runs in the background, so the result is polled for.
		waitUntil(() -> ivySettingsOf("offline6").equals(ivy.getString("ivy_conf_path")), "the import at start");
		assertTrue(store.getBoolean(IMPORTED_FLAG));
		ScopedPreferenceStore configuration = new ScopedPreferenceStore(ConfigurationScope.INSTANCE,
				EasyAnt4EclipseActivator.PLUGIN_ID);
		// The configuration scope maps the archive's file name to the folder it was unpacked into.
		assertEquals(repositories.resolve("offline6").toString(), configuration.getString("offline6.zip"));

		// the kept place is reused while its ivysettings.xml exists
		Workbench.restoreIvyDE();
		// With the flag cleared again, the recorded folder must be reused instead of unpacking
		// into offline6-1.
		store.setValue(IMPORTED_FLAG, false);
		new OfflineRepositoryImporter().earlyStartup();
		waitUntil(() -> ivySettingsOf("offline6").equals(ivy.getString("ivy_conf_path")), "the reused import");
		assertFalse(Files.exists(repositories.resolve("offline6-1")));
	}

	/** An export into a new folder holds both repositories and the CLI, bin/mmm executable, no release file. */
	@Test
	public void exportsTheBuildKit() throws Exception {
		// The kit folder does not exist yet, but its parent does, which the export page accepts.
		Path kit = dir.resolve("kit");
		WizardDialog dialog = Workbench.open(new ExportBuildKitWizard());
		find(dialog.getShell(), Text.class).get(0).setText(kit.toString());
		click(button(dialog.getShell(), "Finish"));
		assertTrue(Files.isRegularFile(kit.resolve("bravetor-build-repository/ivysettings.xml")));
		assertTrue(Files.isRegularFile(
				kit.resolve("bravetor-build-repository/com.fenreren.easyant.skeletons/bravetor-javalib/1.0.0/ivy.xml")));
		assertTrue(Files.readString(kit.resolve("bravetor-module-repository/ivysettings.xml")).contains("<ivysettings>"));
		assertTrue(Files.isExecutable(kit.resolve("bin/mmm")));
		// try-with-resources closes the directory stream. The exact list shows there is no release
		// file and no other extra entry.
		try (var entries = Files.list(kit)) {
			assertEquals(List.of("bin", "bravetor-build-repository", "bravetor-module-repository"),
					entries.map(p -> p.getFileName().toString()).sorted().toList());
		}
	}

	/** The export page accepts an empty or a new folder only. */
	@Test
	public void checksTheExportFolder() throws Exception {
		WizardDialog dialog = Workbench.open(new ExportBuildKitWizard());
		try {
			Text folder = find(dialog.getShell(), Text.class).get(0);
			// The page's cases: a missing parent is an error, a non-empty folder is an error, and
			// a new empty folder completes the page.
			folder.setText(dir.resolve("missing/kit").toString());
			assertEquals("The directory or its parent does not exist.", dialog.getCurrentPage().getErrorMessage());
			Files.writeString(dir.resolve("file.txt"), "x");
			folder.setText(dir.toString());
			assertEquals("The directory is not empty.", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.getCurrentPage().isPageComplete());
			folder.setText(Files.createDirectories(dir.resolve("empty")).toString());
			assertTrue(dialog.getCurrentPage().isPageComplete());
		} finally {
			dialog.close();
		}
	}
}
