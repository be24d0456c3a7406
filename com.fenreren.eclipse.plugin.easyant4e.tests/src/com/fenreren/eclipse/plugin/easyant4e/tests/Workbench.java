package com.fenreren.eclipse.plugin.easyant4e.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseConsoleHelper;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.startup.PreferenceInitializer;

/** What the tests share: workspace projects, waiting with the UI alive, widgets found and used as a user would. */
final class Workbench {

	/**
	 * Minimal module descriptor used by buildableProject.
	 */
	static final String IVY_MODULE = "<ivy-module version=\"2.0\"><info organisation=\"acme\" module=\"m\"/></ivy-module>";

	private Workbench() {
	}

	/** Puts IvyDE's settings path back as the initializer left it. */
	static void restoreIvyDE() {
		IPreferenceStore ivy = IvyPlugin.getDefault().getPreferenceStore();
		// The value is reset and the default is then set to the initializer's path. Reading
		// ivy_conf_path afterwards therefore gives that path.
		ivy.setToDefault("ivy_conf_path");
		ivy.setValue(PreferenceInitializer.IVYSETTINGS_DEFAULT_PATH_PREF_NAME, PreferenceInitializer.IVYSETTINGS_PATH_DEFAULT_VALUE);
		ivy.setDefault("ivy_conf_path", PreferenceInitializer.IVYSETTINGS_PATH_DEFAULT_VALUE);
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** Runs the UI event loop until the condition holds, failing after a minute. */
	static void waitUntil(BooleanSupplier condition, String what) {
		// Wall-clock deadline of 60,000 ms from the first call.
		long end = System.currentTimeMillis() + 60_000;
		// Display.getCurrent() is null off the UI thread, so this must be called from the UI
		// thread.
		Display display = Display.getCurrent();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// When no event is pending, the loop sleeps 20 ms instead of spinning. After an
			// interrupt, the flag is restored and waiting goes on until the condition holds or the
			// deadline passes.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** A new open project holding the given files, as name/content pairs. */
	static IProject project(String name, String... files) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is deleted together with its content, so each call starts from an
		// empty project.
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		// Files come in name/content pairs, so the array must have even length; an odd length
		// throws on the last name.
		for (int i = 0; i < files.length; i += 2) {
			IFile file = project.getFile(files[i]);
			file.create(new ByteArrayInputStream(files[i + 1].getBytes(StandardCharsets.UTF_8)), true, null);
		}
		return project;
	}

	/** A project that EasyAnt builds: module.ivy and a module.ant whose targets echo and write out.txt. */
	static IProject buildableProject(String name) throws CoreException {
		return project(name, "module.ivy", IVY_MODULE, "module.ant",
				"<project name=\"m\"><target name=\"clean\"><echo>cleaning " + name + "</echo></target>"
						+ "<target name=\"publish-local\"><echo file=\"out.txt\" message=\"built\"/>"
						+ "<echo>published " + name + "</echo></target></project>");
	}

	static String console(IProject project) {
		return EasyAnt4EclipseConsoleHelper.getConsole(project).getDocument().get();
	}

	static String read(IFile file) throws IOException {
		// Reads from disk through the file's location, so content is visible even before the
		// workspace is refreshed. Files.readString decodes as UTF-8.
		return Files.readString(file.getLocation().toFile().toPath());
	}

	/** A zip of name/content pairs. */
	static Path zip(Path zip, String... entries) throws IOException {
		Files.createDirectories(zip.getParent());
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
			for (int i = 0; i < entries.length; i += 2) {
				zipOut.putNextEntry(new ZipEntry(entries[i]));
				zipOut.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zipOut.closeEntry();
			}
		}
		return zip;
	}

	static WizardDialog open(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(shell(), wizard);
		// Not blocking, so the test keeps control and drives the widgets itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** The controls of a type under a root, in the order they were created. */
	static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static Button button(Control root, String text) {
		for (Button button : find(root, Button.class)) {
			// The mnemonic '&' is stripped, so "&Finish" matches "Finish". The first match wins.
			if (button.getText().replace("&", "").equals(text)) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** A user's click: radio and check buttons change their state first. */
	static void click(Button button) {
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			// A check button toggles, while a radio button always ends up selected, as with a real
			// click.
			button.setSelection(!button.getSelection() || (button.getStyle() & SWT.RADIO) != 0);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A user's typing: the text changes, then the key goes up. */
	static void type(org.eclipse.swt.widgets.Text text, String value) {
		text.setText(value);
		// KeyUp is sent after setText for listeners that react to keystrokes rather than to text
		// changes.
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	/** Collects the errors logged while it is registered. */
	static final class ErrorLog implements ILogListener, AutoCloseable {
		final List<IStatus> errors = new ArrayList<>();

		ErrorLog() {
			Platform.addLogListener(this);
		}

		@Override
		public void logging(IStatus status, String plugin) {
			// Only error severity is kept; warnings and infos are ignored.
			if (status.matches(IStatus.ERROR)) {
				errors.add(status);
			}
		}

		@Override
		public void close() {
			Platform.removeLogListener(this);
		}
	}
}
