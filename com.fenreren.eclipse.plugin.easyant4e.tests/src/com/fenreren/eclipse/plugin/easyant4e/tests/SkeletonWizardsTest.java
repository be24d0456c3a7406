/*
 * Drives the project, skeleton and add-on library wizards the way a user would, and checks what
 * they generate. Each test opens a non-blocking wizard dialog and finds its widgets by their
 * creation order. It types into fields with a KeyUp event and clicks buttons by their label. It
 * then pumps the UI event loop until the generated resources appear in the workspace. Tests that
 * must see no errors, or exactly one, collect logged error statuses while an ErrorLog is open.
 * Workspace projects and the plug-in's preference store are shared, so any preference a test
 * changes is reset in a finally block.
 */
package com.fenreren.eclipse.plugin.easyant4e.tests;

import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.button;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.click;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.find;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.project;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.read;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.type;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.conf.EasyAnt4EclipseConfiguration;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.wizards.NewEasyAntProjectWizard;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.wizards.NewEasyAntSkeletonWizard;
import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModuleFinder;
import com.fenreren.eclipse.plugin.easyant4e.wizard.NewLibraryProjectWizard;

public class SkeletonWizardsTest {

	/**
	 * Assumes the first Combo of the dialog is the skeleton list and that exactly one skeleton is
	 * available.
	 */
	private static Combo chooseSkeleton(WizardDialog dialog) {
		Combo skeletons = find(dialog.getShell(), Combo.class).get(0);
		// The list fills asynchronously, so this waits with the event loop running, failing after
		// a minute.
		waitUntil(() -> skeletons.getItemCount() == 1, "the skeleton list");
		assertEquals("bravetor-javalib", skeletons.getItem(0));
		skeletons.select(0);
		// select() alone fires no Selection event, so the listeners are notified explicitly, as a
		// user's choice would do.
		skeletons.notifyListeners(SWT.Selection, new Event());
		return skeletons;
	}

	/** The page lists the skeletons; Finish generates the project from the chosen one and opens it. */
	@Test
	public void createsAProjectFromASkeleton() throws Exception {
		WizardDialog dialog = Workbench.open(new NewEasyAntProjectWizard());
		List<Text> texts = find(dialog.getShell(), Text.class);
		// The first Text is the project name, and the KeyUp sent by type is what makes the page
		// derive the organisation and module from it.
		type(texts.get(0), "com.acme.j7");
		chooseSkeleton(dialog);
		assertTrue(find(dialog.getShell(), Label.class).stream().anyMatch(l -> l.getText().equals("1 skeleton(s) found.")));
		click(button(dialog.getShell(), "Finish"));

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("com.acme.j7");
		// Generation continues after Finish, so the test waits for module.ant before reading
		// module.ivy.
		waitUntil(() -> project.isOpen() && project.getFile("module.ant").exists(), "the generated project");
		String module = read(project.getFile("module.ivy"));
		// "com.acme.j7" gives organisation "com_acme" (all but the last dotted segment, joined by
		// underscores) and module "j7", with the default revision 0.1.0.
		assertTrue(module.contains("organisation=\"com_acme\" module=\"j7\" revision=\"0.1.0\""), module);
	}

	/** Without a folder the page is incomplete; the skeleton runs in a folder of an existing project, which is refreshed, and nothing is reported wrong. */
	@Test
	public void runsASkeletonInAnExistingFolder() throws Exception {
		// With no selection passed to init, the target dir field (index 0) stays empty.
		WizardDialog unset = Workbench.open(new NewEasyAntSkeletonWizard());
		try {
			List<Text> fields = find(unset.getShell(), Text.class);
			type(fields.get(1), "org8");
			type(fields.get(2), "mod8");
			chooseSkeleton(unset);
			assertEquals("Target dir is empty.", unset.getCurrentPage().getErrorMessage());
			assertFalse(unset.getCurrentPage().isPageComplete());
		} finally {
			// Closing in finally keeps a failed assertion from leaving the dialog open over later
			// tests.
			unset.close();
		}

		// project() deletes any existing "j8" first, so a rerun starts from an empty project.
		IProject project = project("j8");
		IFolder folder = project.getFolder("gen");
		folder.create(true, true, null);
		NewEasyAntSkeletonWizard wizard = new NewEasyAntSkeletonWizard();
		// Initialising with the folder as selection presets the target dir to its workspace path,
		// "/j8/gen".
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(folder));
		// Registered before the dialog opens, so errors logged during generation and refresh are
		// collected; closing it removes the listener.
		try (Workbench.ErrorLog log = new Workbench.ErrorLog()) {
			WizardDialog dialog = Workbench.open(wizard);
			List<Text> texts = find(dialog.getShell(), Text.class);
			assertEquals("/j8/gen", texts.get(0).getText());
			type(texts.get(1), "org8");
			type(texts.get(2), "mod8");
			chooseSkeleton(dialog);
			assertTrue(dialog.getCurrentPage().isPageComplete());
			click(button(dialog.getShell(), "Finish"));

			waitUntil(() -> folder.getFile("module.ivy").exists(), "the generated files in the refreshed folder");
			// A file two folders deep shows the refresh reached nested folders, not just the top
			// one.
			waitUntil(() -> folder.getFile("src/main/java/Library.java").exists(), "the whole refresh");
			assertTrue(read(folder.getFile("module.ivy")).contains("organisation=\"org8\" module=\"mod8\""));
			assertTrue(log.errors.isEmpty(), log.errors.toString());
		}
	}

	/** The add-on library wizard fills the fixed skeleton with the bravetor.javalib values. */
	@Test
	public void createsAnAddOnLibraryProject() throws Exception {
		WizardDialog dialog = Workbench.open(new NewLibraryProjectWizard());
		// Only the project name is typed; the library wizard fixes everything else.
		type(find(dialog.getShell(), Text.class).get(0), "lib9");
		click(button(dialog.getShell(), "Finish"));

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("lib9");
		waitUntil(() -> project.isOpen() && project.getFile("src/main/java/Library.java").exists(), "the library project");
		String source = read(project.getFile("src/main/java/Library.java"));
		// The single name "lib9" serves as both organisation and module, with revision 0.1.0.
		assertTrue(source.contains("Library lib9#lib9;0.1.0 of project"), source);
		assertTrue(source.contains("lib9."), source);
	}

	/** The page checks, in order, and the names derived from a dotted project name until a field is typed in. */
	@Test
	public void checksTheProjectPage() throws Exception {
		// An existing "taken" project makes the name collision check fire later.
		project("taken");
		WizardDialog dialog = Workbench.open(new NewEasyAntProjectWizard());
		try {
			List<Text> texts = find(dialog.getShell(), Text.class);
			Text name = texts.get(0);
			Text organization = texts.get(1);
			Text module = texts.get(2);
			// Clearing the revision first shows the order of checks: an empty name is reported
			// before an empty revision.
			type(texts.get(3), "");
			assertEquals("Project name is empty.", dialog.getCurrentPage().getErrorMessage());
			type(name, "a.b.c");
			assertEquals("a_b", organization.getText());
			assertEquals("c", module.getText());
			assertEquals("Revision is empty.", dialog.getCurrentPage().getErrorMessage());
			type(texts.get(3), "1.0");
			assertEquals("There is no selected skeleton.", dialog.getCurrentPage().getErrorMessage());
			chooseSkeleton(dialog);
			assertEquals(null, dialog.getCurrentPage().getErrorMessage());
			assertTrue(dialog.getCurrentPage().isPageComplete());

			// Once the module is typed, it is no longer derived: renaming to "taken" rewrites the
			// organisation but keeps "own".
			type(module, "own");
			type(name, "taken");
			assertEquals("taken", organization.getText());
			assertEquals("own", module.getText());
			assertEquals("Project already exists.", dialog.getCurrentPage().getErrorMessage());
			// A blank-only organisation counts as empty.
			type(organization, " ");
			assertEquals("Organization is empty.", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.getCurrentPage().isPageComplete());
		} finally {
			dialog.close();
		}
	}

	/** Listing: an organisation without modules gives none; settings that do not load leave the page retrieving. */
	@Test
	public void listsSkeletons(@TempDir Path dir) throws Exception {
		// An unknown organisation yields an empty list rather than an exception.
		assertTrue(IvyModuleFinder.listModules(EasyAnt4EclipseConfiguration.getOfflineIvySettingsFile(), "no.such.org")
				.isEmpty());

		IPreferenceStore store = EasyAnt4EclipseActivator.getDefault().getPreferenceStore();
		// Malformed XML makes loading the Ivy settings fail.
		Path broken = Files.writeString(dir.resolve("broken.xml"), "<ivysettings><unclosed>");
		store.setValue("easyant_ivysettings", broken.toString());
		try (Workbench.ErrorLog log = new Workbench.ErrorLog()) {
			WizardDialog dialog = Workbench.open(new NewEasyAntProjectWizard());
			// The listing failure goes to the log, not to the page, so the test waits for it
			// there.
			waitUntil(() -> !log.errors.isEmpty(), "the listing error in the log");
			assertTrue(find(dialog.getShell(), Label.class).stream()
					.anyMatch(l -> l.getText().equals("Retrieving skeleton list...")));
			// After the failure the label still reads as retrieving and the list stays empty.
			assertEquals(0, find(dialog.getShell(), Combo.class).get(0).getItemCount());
			dialog.close();
		} finally {
			// Resetting in finally gives later tests the default settings again.
			store.setToDefault("easyant_ivysettings");
		}
	}
}
