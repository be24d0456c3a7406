package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.handlers;

import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseBuilderHelper;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This handler allows either to trigger the {@link EasyAnt4EclipseBuilderHelper#runBuildOnSelection(ISelection) easyant builds} on the
 * current {@link ISelection selection} or to run again the builds on the EasyAnt projects in the history of EasyAnt projects that were
 * built. This way, the same command could either be accessed from the UI, or from a dynamic menu in the ToolBar
 */
public class BuildSelectedEasyAntProjectsHandler extends AbstractHandler {

	/** The command parameter holding the name of the project to build */
	public static final String PROPERTY_PROJECT_NAME = "project.name"; //$NON-NLS-1$

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// The parameter is only set by history menu items, so null means the command came from the
		// ordinary UI.
		String projectNameFromHistory = event.getParameter(PROPERTY_PROJECT_NAME);
		if (projectNameFromHistory == null) {
			// builds the selected EasyAnt projects
			ISelection selection = HandlerUtil.getCurrentSelection(event);
			EasyAnt4EclipseBuilderHelper.runBuildOnSelection(selection);
		} else {
			// builds the project named projectNameFromHistory
			StructuredSelection fakeSelection = new StructuredSelection(ResourcesPlugin.getWorkspace().getRoot()
					.getProject(projectNameFromHistory));
			// The project is looked up by name and wrapped in a selection, so both paths share the
			// same build entry point; the project handle is created even if no such project exists
			// in the workspace.
			EasyAnt4EclipseBuilderHelper.runBuildOnSelection(fakeSelection);
		}

		// AbstractHandler expects null as the result of a handler with nothing to return.
		return null;
	}
}
