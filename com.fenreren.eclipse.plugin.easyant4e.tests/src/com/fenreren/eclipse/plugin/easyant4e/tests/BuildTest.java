/*
 * End-to-end tests of the build command, the built-projects history menu, the per-project console
 * and the missing-descriptor report, all run in a live workbench. Builds are started through the
 * command and handler services or the builder helper. Because builds finish later than the call
 * returns, the tests poll with waitUntil for files written in the project and for console text.
 * All tests share the plug-in's global history and preference store, so each one uses its own
 * project names.
 */
package com.fenreren.eclipse.plugin.easyant4e.tests;

import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.buildableProject;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.console;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.project;
import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.PageBookView;
import org.junit.jupiter.api.Test;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseBuilderHelper;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseConsoleHelper;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.console.EasyAnt4EclipseConsole;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.contribution.BuiltProjectsHistoryContributionItem;

public class BuildTest {

	/**
	 * A single command id serves both uses: with no parameter it builds the selection, with
	 * project.name it builds that project.
	 */
	private static final String COMMAND = "com.fenreren.eclipse.plugin.easyant4e.command.buildSelectedEasyAntProjects";

	/**
	 * Executes the command for a named project through the handler service, passing the name as
	 * the project.name parameter rather than changing the selection.
	 */
	private static void build(String projectName) throws Exception {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		ParameterizedCommand command = ParameterizedCommand.generateCommand(commands.getCommand(COMMAND),
				Map.of("project.name", projectName));
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
	}

	/** The command on the selected project runs EasyAnt, shows its output, refreshes the project, records it. */
	@Test
	public void buildsTheSelectedProject() throws Exception {
		// The test expects this project's build to write out.txt and to print "cleaning j1" and
		// then "published j1".
		IProject project = buildableProject("j1");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		((ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(project));

		// No parameters are given, so the handler has to take the project from the Project
		// Explorer selection made just above.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMAND, null);

		// out.txt exists in the workspace model only after the project is refreshed, so this also
		// proves the refresh happened.
		waitUntil(() -> project.getFile("out.txt").exists(), "the written file in the refreshed project");
		waitUntil(() -> console(project).contains("BUILD SUCCESSFUL"), "the build output");
		assertTrue(console(project).contains("cleaning j1"), console(project));
		// Checks the order of the steps: the clean output must come before the publish output.
		assertTrue(console(project).indexOf("cleaning j1") < console(project).indexOf("published j1"));
		// Index 0 of the history is the most recent build.
		assertEquals("j1", EasyAnt4EclipseBuilderHelper.getLastBuiltProjects()[0]);
	}

	/** The history menu lists the built projects, most recent first, and an entry builds its project again. */
	@Test
	public void rebuildsFromTheHistoryMenu() throws Exception {
		IProject first = buildableProject("j2a");
		IProject second = buildableProject("j2b");
		// The two builds start back to back. Only the second is awaited, and the menu below is
		// expected to list j2b first.
		build("j2a");
		build("j2b");
		waitUntil(() -> second.getFile("out.txt").exists(), "the second build");

		// The contribution item is created directly and filled into a throwaway menu, so its items
		// can be read without opening the real menu.
		BuiltProjectsHistoryContributionItem history = new BuiltProjectsHistoryContributionItem();
		history.initialize(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		Menu menu = new Menu(Workbench.shell());
		try {
			history.fill(menu, 0);
			assertEquals("j2b", menu.getItem(0).getText());
			assertEquals("j2a", menu.getItem(1).getText());

			// The file is deleted first, so its return proves that the history entry started a new
			// build.
			first.getFile("out.txt").delete(true, null);
			// Sends the same selection event that a click on the item would.
			menu.getItem(1).notifyListeners(SWT.Selection, new Event());
		} finally {
			// The menu is disposed in finally, so a failed assertion does not leave the widget
			// behind.
			menu.dispose();
		}
		waitUntil(() -> first.getFile("out.txt").exists(), "the build from the history");
		assertEquals("j2a", EasyAnt4EclipseBuilderHelper.getLastBuiltProjects()[0]);
	}

	/** One console per project in the Console view; its close button removes it. */
	@Test
	public void closesTheProjectConsole() throws Exception {
		// No build is needed: the console is obtained from the helper for a plain project.
		IProject project = project("j3");
		EasyAnt4EclipseConsole console = EasyAnt4EclipseConsoleHelper.getConsole(project);
		EasyAnt4EclipseConsoleHelper.showConsole(project);
		IConsoleView view = (IConsoleView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(IConsoleConstants.ID_CONSOLE_VIEW);
		view.display(console);
		// Polled because the view can switch to the shown console after display returns.
		waitUntil(() -> view.getConsole() == console, "the project console in the view");
		assertTrue(console.getName().contains("j3"));

		IPageBookViewPage page = (IPageBookViewPage) ((PageBookView) view).getCurrentPage();
		// Looks for the close action among the toolbar items of the console's page; orElseThrow
		// fails the test if the page has none.
		CloseConsoleAction close = Arrays.stream(page.getSite().getActionBars().getToolBarManager().getItems())
				.filter(ActionContributionItem.class::isInstance)
				.map(item -> ((ActionContributionItem) item).getAction())
				.filter(CloseConsoleAction.class::isInstance).map(CloseConsoleAction.class::cast).findFirst()
				.orElseThrow();
		close.run();

		waitUntil(() -> !console.existsInConsoleManager(), "the console removed");
		// Once closed, the helper must hand out a new console instead of the removed one.
		waitUntil(() -> EasyAnt4EclipseConsoleHelper.getConsole(project) != console, "the closed console forgotten");
		assertNotSame(console, EasyAnt4EclipseConsoleHelper.getConsole(project));
	}

	/** The history: most recent first, each project once, trimmed to the preference, stored, deleted projects dropped. */
	@Test
	public void keepsTheBuildHistory() throws Exception {
		IPreferenceStore store = EasyAnt4EclipseActivator.getDefault().getPreferenceStore();
		// Caps the history at 2 so that trimming shows with four builds.
		store.setValue("max_builds_history_size", 2);
		try {
			// Trace: ha gives [ha]; hb gives [hb, ha]; hc gives [hc, hb], with ha trimmed; hb
			// again moves to the front, giving [hb, hc] with no duplicate.
			for (String name : new String[] { "ha", "hb", "hc", "hb" }) {
				EasyAnt4EclipseBuilderHelper.runBuildOnSelection(new StructuredSelection(project(name)));
			}
			assertArrayEquals(new String[] { "hb", "hc" }, EasyAnt4EclipseBuilderHelper.getLastBuiltProjects());
			// The stored value joins names with "//". Only the start is checked, so anything
			// stored after the first two names is not pinned down.
			assertTrue(store.getString("build_history").startsWith("hb//hc"), store.getString("build_history"));

			// Deleting hc must drop it from the history that is read back, without another build
			// in between.
			ResourcesPlugin.getWorkspace().getRoot().getProject("hc").delete(true, null);
			assertArrayEquals(new String[] { "hb" }, EasyAnt4EclipseBuilderHelper.getLastBuiltProjects());
		} finally {
			// Reset in finally so that other tests see the default history size.
			store.setToDefault("max_builds_history_size");
		}
	}

	/** A project without module.ivy: its console tells so and no EasyAnt process runs. */
	@Test
	public void reportsAMissingModuleDescriptor() throws Exception {
		// The project gets module.ant but no module.ivy.
		IProject project = project("noivy", "module.ant", "<project><target name=\"clean\"/></project>");
		build("noivy");
		waitUntil(() -> console(project).contains("[ERROR]"), "the error");
		assertTrue(console(project).contains("Cannot find 'module.ivy' file for project 'noivy'."), console(project));
		// No "BUILD" text at all shows that no EasyAnt run printed a build result line.
		assertFalse(console(project).contains("BUILD"), console(project));
	}
}
