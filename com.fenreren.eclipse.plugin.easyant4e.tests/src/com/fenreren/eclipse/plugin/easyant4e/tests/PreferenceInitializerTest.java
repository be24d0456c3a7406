/*
 * Checks how PreferenceInitializer picks IvyDE's default settings path, records it, and copies the
 * embedded settings file into the user's home. Each test changes IvyDE's preference store and the
 * copied file. restore puts the embedded file back and resets IvyDE afterwards, so the next test
 * starts as on a new workspace.
 */
package com.fenreren.eclipse.plugin.easyant4e.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.startup.PreferenceInitializer;

public class PreferenceInitializerTest {

	/**
	 * The key under which the initializer records its chosen path in IvyDE's store.
	 */
	private static final String RECORDED = PreferenceInitializer.IVYSETTINGS_DEFAULT_PATH_PREF_NAME;

	private final IPreferenceStore ivy = IvyPlugin.getDefault().getPreferenceStore();

	/**
	 * A real file under the home directory, not a temporary one. Tests overwrite and delete it,
	 * which is why restore rewrites it.
	 */
	private final File copied = new File(System.getProperty("user.home"), ".bravetor/bravetor-ivysettings-5.4.xml");

	@AfterEach
	public void restore() throws Exception {
		// REPLACE_EXISTING is needed because the file usually exists and may hold "edited" from
		// the test below.
		try (InputStream embedded = PreferenceInitializer.class.getResourceAsStream("/resources/bravetor-ivysettings-5.4.xml")) {
			Files.copy(embedded, copied.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Workbench.restoreIvyDE();
	}

	/** On a new workspace the embedded settings are copied to ~/.bravetor and become IvyDE's default. */
	@Test
	public void setsIvyDEDefaultsAtStart() {
		// Reading any value from the plug-in's store loads its defaults, which runs the
		// initializer.
		EasyAnt4EclipseActivator.getDefault().getPreferenceStore().getString("any"); // the plug-in's defaults load
		assertTrue(copied.isFile());
		assertEquals(copied.getPath(), ivy.getDefaultString("ivy_conf_path"));
		assertEquals(copied.getPath(), ivy.getString(RECORDED));
		assertEquals(2, ivy.getInt("resolveOnStartup"));
	}

	/** The branches: a recorded path wins, else IvyDE's own path is recorded, else the embedded file is copied once. */
	@Test
	public void initializesByWhatIsAlreadyThere() throws Exception {
		// First branch: a recorded path wins over IvyDE's own ivy_conf_path.
		ivy.setValue(RECORDED, "/recorded/ivysettings.xml");
		ivy.setValue("ivy_conf_path", "/own/ivysettings.xml");
		new PreferenceInitializer().initializeDefaultPreferences();
		assertEquals("/recorded/ivysettings.xml", ivy.getDefaultString("ivy_conf_path"));

		// Second branch: with no recorded path, IvyDE's own path is recorded and becomes the
		// default.
		ivy.setToDefault(RECORDED);
		new PreferenceInitializer().initializeDefaultPreferences();
		assertEquals("/own/ivysettings.xml", ivy.getString(RECORDED));
		assertEquals("/own/ivysettings.xml", ivy.getDefaultString("ivy_conf_path"));

		// Third branch: with neither a recorded path nor an IvyDE path, and the copy deleted, the
		// embedded file is copied again and recorded.
		ivy.setToDefault(RECORDED);
		ivy.setToDefault("ivy_conf_path");
		ivy.setDefault("ivy_conf_path", "");
		Files.deleteIfExists(copied.toPath());
		new PreferenceInitializer().initializeDefaultPreferences();
		assertTrue(Files.readString(copied.toPath()).contains("<ivysettings>"));
		assertEquals(copied.getPath(), ivy.getString(RECORDED));

		// The copy now exists with edited content. The initializer must leave it as it is, because
		// the embedded file is copied only when the copy is missing.
		Files.writeString(copied.toPath(), "edited");
		ivy.setToDefault(RECORDED);
		new PreferenceInitializer().initializeDefaultPreferences();
		assertEquals("edited", Files.readString(copied.toPath()));
	}
}
