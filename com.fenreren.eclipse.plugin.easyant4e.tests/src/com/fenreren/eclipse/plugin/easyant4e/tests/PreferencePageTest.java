/*
 * Drives the plug-in's preference page through a real preference dialog and checks the static
 * getters that read the stored values. Fields are found by their order among the page's Text
 * widgets, so reordering the page changes which index is the module settings and which is the
 * history size. The plug-in keys, IvyDE's property files and IvyDE itself are reset after each
 * test. Ant's custom property files are restored inside the test that changes them.
 */
package com.fenreren.eclipse.plugin.easyant4e.tests;

import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.button;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.click;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.find;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.conf.EasyAnt4EclipseConfiguration;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui.EasyAnt4EclipsePreferencePage;
import com.fenreren.eclipse.plugin.easyant4e.ivyde.IvyDEPreferenceStoreReader;

public class PreferencePageTest {

	private final IPreferenceStore store = EasyAnt4EclipseActivator.getDefault().getPreferenceStore();

	private final IPreferenceStore ivy = IvyPlugin.getDefault().getPreferenceStore();

	/**
	 * JUnit creates a new temporary folder for each test.
	 */
	@TempDir
	Path dir;

	@AfterEach
	public void restore() {
		// The keys these tests change. A new test that sets another key has to add it here.
		for (String key : new String[] { "easyant_verbose", "max_builds_history_size", "use_ivyde_ivysettings",
				"easyant_ivysettings", "runtime_jre" }) {
			store.setToDefault(key);
		}
		ivy.setToDefault("propertyFiles");
		Workbench.restoreIvyDE();
	}

	/** The fields set on the page; OK stores them, hands the settings to IvyDE and the property files to Ant. */
	@Test
	public void savesAndHandsOnTheSettings() throws Exception {
		Path settings = Files.writeString(dir.resolve("module-settings.xml"), "<ivysettings/>");
		Path properties = Files.writeString(dir.resolve("module.properties"), "a=b");
		// Set in IvyDE before the page opens, so that confirming the page hands this file on to
		// Ant.
		ivy.setValue("propertyFiles", properties.toString());
		AntCorePreferences ant = AntCorePlugin.getPlugin().getPreferences();
		// Ant's list is global, so it is saved here and put back in finally.
		String[] antFiles = ant.getCustomPropertyFiles(false);

		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Workbench.shell(),
				"com.fenreren.eclipse.plugin.easyant4e.preferencePage", null, null);
		// Opens the dialog without blocking, so the test keeps control of the UI thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		List<Text> texts = find(page.getControl(), Text.class);
		// The first Text is the module repository settings file and the last is the history size.
		Text module = texts.get(0);
		Text historySize = texts.get(texts.size() - 1);
		// A path to a missing file shows the error, and a valid file clears it.
		module.setText(dir.resolve("missing.xml").toString());
		assertEquals("Invalid module repository settings file.", page.getErrorMessage());
		module.setText(settings.toString());
		assertNull(page.getErrorMessage());
		click(button(page.getControl(), "Set verbose mode"));
		// 21 is rejected and 3 accepted, so the page's upper limit for the history size lies
		// between them.
		type(historySize, "21");
		assertFalse(page.isValid());
		type(historySize, "3");
		assertTrue(page.isValid());
		// Apply and Close stores the values and closes the dialog, which is why there is no
		// dialog.close here.
		click(button(dialog.getShell(), "Apply and Close"));

		try {
			assertEquals(settings.toString(), ivy.getString("ivy_conf_path"));
			assertTrue(store.getBoolean("easyant_verbose"));
			assertEquals(3, EasyAnt4EclipsePreferencePage.getMaxBuildsHistorySizePreference());
			// Ant's list must now hold IvyDE's property file, and IvyDE's properties must read a=b
			// from it.
			assertTrue(Arrays.asList(ant.getCustomPropertyFiles(false)).contains(properties.toString()));
			assertEquals("b", IvyDEPreferenceStoreReader.getIvyProperties().get("a"));
		} finally {
			ant.setCustomPropertyFiles(antFiles);
		}
	}

	/** Restore Defaults puts IvyDE's default settings path and the plug-in's defaults back on the page, field states too. */
	@Test
	public void restoresTheDefaults() throws Exception {
		// IvyDE points at its own file and the IvyDE option is on, so some fields open disabled.
		ivy.setValue("ivy_conf_path", Files.writeString(dir.resolve("own.xml"), "<ivysettings/>").toString());
		store.setValue("easyant_verbose", true);
		store.setValue("use_ivyde_ivysettings", true);
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Workbench.shell(),
				"com.fenreren.eclipse.plugin.easyant4e.preferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			// Before Restore Defaults at least one field is disabled; afterwards every Text must
			// be enabled again.
			assertFalse(find(page.getControl(), Text.class).stream().allMatch(Text::isEnabled));
			click(button(page.getControl(), "Restore Defaults"));
			assertTrue(find(page.getControl(), Text.class).stream().allMatch(Text::isEnabled));
			// The first field shows IvyDE's default path, not the own.xml set above.
			assertEquals(ivy.getDefaultString("ivy_conf_path"), find(page.getControl(), Text.class).get(0).getText());
			assertFalse(button(page.getControl(), "Set verbose mode").getSelection());
		} finally {
			// Closed in finally, because this test never presses OK.
			dialog.close();
		}
	}

	/** Which build repository settings file: IvyDE's, a path with a variable, a file: URL, or the default. */
	@Test
	public void choosesTheBuildRepositorySettings() throws Exception {
		// With the IvyDE option on, the getter returns IvyDE's settings path.
		store.setValue("use_ivyde_ivysettings", true);
		assertEquals(new File(IvyDEPreferenceStoreReader.getIvySettingPath()),
				EasyAnt4EclipsePreferencePage.getEasyAntIvySettingsPreference());

		store.setValue("use_ivyde_ivysettings", false);
		// ${workspace_loc} is expanded to the workspace root location.
		store.setValue("easyant_ivysettings", "${workspace_loc}/settings.xml");
		assertEquals(new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "settings.xml"),
				EasyAnt4EclipsePreferencePage.getEasyAntIvySettingsPreference());

		// A file: URL is decoded, so %20 becomes a space.
		store.setValue("easyant_ivysettings", "file:/tmp/a%20b/settings.xml");
		assertEquals(new File("/tmp/a b/settings.xml"), EasyAnt4EclipsePreferencePage.getEasyAntIvySettingsPreference());

		// An empty value falls back to the offline settings file from the configuration.
		store.setValue("easyant_ivysettings", "");
		assertEquals(EasyAnt4EclipseConfiguration.getOfflineIvySettingsFile(),
				EasyAnt4EclipsePreferencePage.getEasyAntIvySettingsPreference());
	}

	/** The history size falls back to 5; the runtime JRE is the default one unless an id is set, and none for an unknown id. */
	@Test
	public void fallsBackForHistoryAndRuntime() {
		// 0 is not accepted as a size, and the getter falls back to 5.
		store.setValue("max_builds_history_size", 0);
		assertEquals(5, EasyAnt4EclipsePreferencePage.getMaxBuildsHistorySizePreference());

		// An empty id gives the default VM, while an unknown id gives null with no fallback.
		store.setValue("runtime_jre", "");
		assertEquals(JavaRuntime.getDefaultVMInstall(), EasyAnt4EclipsePreferencePage.getRuntimeJREPreference());
		store.setValue("runtime_jre", "no-such-jre");
		assertNull(EasyAnt4EclipsePreferencePage.getRuntimeJREPreference());
	}
}
