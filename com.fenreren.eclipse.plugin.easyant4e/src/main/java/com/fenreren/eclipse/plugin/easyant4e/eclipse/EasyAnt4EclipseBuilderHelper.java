package com.fenreren.eclipse.plugin.easyant4e.eclipse;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.builder.EasyAnt4EclipseBuilder;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui.EasyAnt4EclipsePreferencePage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Static helper class for EasyAnt4Eclipse Builder.
 */
public class EasyAnt4EclipseBuilderHelper {

	/**
	 * Preference identifier to obtain builds history.
	 */
	private static final String PREFERENCE_BUILDS_HISTORY = "build_history"; //$NON-NLS-1$

	/**
	 * Separator used to save builds
	 */
	private static final String HISTORY_SEPARATOR = "//"; //$NON-NLS-1$

	/**
	 * List of last projects on which we ran a build.<br />
	 * No maximum size is created for this list but we always take care of the
	 * maximum size defined in project preferences when using it. The data is
	 * always removed from the list when needed.
	 */
	private static final List<IProject> LAST_BUILDS = new Vector<IProject>();

	/**
	 * Private constructor to prevent instantiation.
	 */
	private EasyAnt4EclipseBuilderHelper() {
	}

	/**
	 * The ID of EasyAnt4Eclipse Builder.
	 */
	public static final String EASYANT_BUILDER_ID = "com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseBuilder"; //$NON-NLS-1$

	static {
		// The history is rebuilt from preferences when the class is first loaded, before any
		// caller can read or append to it.
		IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
		IPreferenceStore store = getPluginStore();
		String history = store.getString(EasyAnt4EclipseBuilderHelper.PREFERENCE_BUILDS_HISTORY);
		// An empty stored value means no history; splitting it would yield one empty name and log
		// a spurious warning.
		if (!history.isEmpty()) {
			// Names are stored joined by "//", so a project name containing that sequence would be
			// split into several entries.
			String[] projects = history.split(EasyAnt4EclipseBuilderHelper.HISTORY_SEPARATOR);
			for (String projectName : projects) {
                // Only projects still present in the workspace are restored; missing ones are
                // logged and dropped from the in-memory list.
                boolean projectExists = workspace.exists(new Path(projectName));
                if (projectExists) {
					IProject project = workspace.getProject(projectName);
					LAST_BUILDS.add(project);
                } else {
                    EasyAnt4EclipseActivator.logWarn(String.format("Project '%s' does not exist.", projectName)); //$NON-NLS-1$
				}
			}
		}
    }

	/**
	 * Get the names of the latest built projects ordered by most recent. <br />
	 * The size of this array will take into account Maximum history builds size
	 * defined in preferences.
	 * 
	 * @return The string array containing the names of a set of last built
	 *         project.
	 */
	public static String[] getLastBuiltProjects() {
		// Trims to the current maximum first, so lowering the preference takes effect on the next
		// read even without a new build.
		cleanBuildHistory();
		List<IProject> deletedProjects = new ArrayList<IProject>();
		List<String> validProjectNames = new ArrayList<String>();
		// Deleted projects are collected and removed afterwards because removing from the list
		// while iterating it would fail.
		for (IProject project : EasyAnt4EclipseBuilderHelper.LAST_BUILDS) {
			if (project.exists()) {
				validProjectNames.add(project.getName());
				continue;
            }
            deletedProjects.add(project);
            EasyAnt4EclipseActivator.logWarn(String.format("Project '%s' does not exist.", project.getName())); //$NON-NLS-1$
		}
		for (IProject project : deletedProjects) {
			EasyAnt4EclipseBuilderHelper.LAST_BUILDS.remove(project);
		}
		// Most recent first, because builds are always inserted at index 0.
		return validProjectNames.toArray(new String[validProjectNames.size()]);
	}

	/**
	 * Runs a build on each project of the selection.
	 * 
	 * @param selection
	 *            the selection containing the projects to build
	 */
	public static void runBuildOnSelection(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			// Non-structured selections are ignored, so nothing is built for them.
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object element = it.next();
				IProject project = null;
				if (element instanceof IProject) {
					project = (IProject) element;
                } else if (element instanceof IAdaptable) {
					// Elements that are neither projects nor adaptable to one are skipped.
					project = ((IAdaptable) element).getAdapter(IProject.class);
				}
				if (project != null) {
					runBuild(project);
				}
			}
		}
	}

	/**
	 * Records the project in the builds history and runs a full build on it.
	 * 
	 * @param project
	 *            the project
	 */
	private static void runBuild(IProject project) {
        int maxHistorySize = EasyAnt4EclipsePreferencePage.getMaxBuildsHistorySizePreference();
		// Removing first keeps each project at most once in the history, then moves it to the
		// front.
		EasyAnt4EclipseBuilderHelper.LAST_BUILDS.remove(project);
		EasyAnt4EclipseBuilderHelper.LAST_BUILDS.add(0, project);
		// Only one element is dropped here, which is enough when the list was already within the
		// limit; a larger excess is trimmed by cleanBuildHistory.
		if (EasyAnt4EclipseBuilderHelper.LAST_BUILDS.size() > maxHistorySize) {
			EasyAnt4EclipseBuilderHelper.LAST_BUILDS.remove(EasyAnt4EclipseBuilderHelper.LAST_BUILDS.size() - 1);
		}
		// History is persisted before the build starts, so it is recorded even if the build fails.
		saveBuildsHistory();
		IProgressMonitor monitor = new NullProgressMonitor();
		monitor.setCanceled(false);
		EasyAnt4EclipseBuilder.doFullBuild(project, monitor);

	}

	/**
	 * Check if the given project has the EasyAnt4Eclipse builder.
	 * 
	 * @param project
	 *            The project to have build information
	 * @return <code>true</code>if project is built by EasyAnt
	 */
    @Deprecated
	public static boolean hasBuilder(IProject project) {
		try {
			for (ICommand builder : project.getDescription().getBuildSpec()) {
				if (builder.getBuilderName().equals(EasyAnt4EclipseBuilderHelper.EASYANT_BUILDER_ID)) {
					return true;
				}
			}
		} catch (CoreException e) {
			// A description that cannot be read is reported as having no builder.
			EasyAnt4EclipseActivator.logError("Unable to check builders of project " + project.getName(), e); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Adds EasyAnt Builder to a project.
	 * 
	 * @param project
	 *            The project on which we want to add builder
	 */
    @Deprecated
	public static void addBuilder(IProject project) {
		// Guard against adding the builder twice to the build spec.
		if (hasBuilder(project)) {
			return;
		}
		try {
			IProjectDescription description = project.getDescription();
			ICommand[] specs = description.getBuildSpec();

			// Add the new Builder to the list of builders
			ICommand cmd = description.newCommand();
			cmd.setBuilderName(EasyAnt4EclipseBuilderHelper.EASYANT_BUILDER_ID);
			// The builder is appended, so it runs after the builders already present.
			ICommand[] newBuilders = new ICommand[specs.length + 1];
			System.arraycopy(specs, 0, newBuilders, 0, specs.length);
			newBuilders[specs.length] = cmd;
			description.setBuildSpec(newBuilders);
			project.setDescription(description, null);
        } catch (CoreException e) {
            EasyAnt4EclipseActivator.logError("Failed to add EasyAnt builder to " + project.getName(), e); //$NON-NLS-1$
			return;
		}
		EasyAnt4EclipseActivator.logInfo("EasyAnt Builder added to " + project.getName()); //$NON-NLS-1$
	}

	/**
	 * Removes builder from a project.
	 * 
	 * @param project
	 *            The project from which we want to remove the builder
	 */
    @Deprecated
	public static void removeBuilder(IProject project) {
		// The new array is sized specs.length - 1, which is only right when the builder is present
		// exactly once.
		if (!hasBuilder(project)) {
			return;
		}
		try {
			IProjectDescription description = project.getDescription();
			ICommand[] specs = description.getBuildSpec();
			// Replace builds order
			ICommand[] newBuilders = new ICommand[specs.length - 1];
			int indice = 0;
			for (ICommand builder : specs) {
				if (!builder.getBuilderName().equals(EasyAnt4EclipseBuilderHelper.EASYANT_BUILDER_ID)) {
					newBuilders[indice] = builder;
					indice++;
				}
			}
			description.setBuildSpec(newBuilders);
			project.setDescription(description, null);
        } catch (CoreException e) {
            EasyAnt4EclipseActivator.logError("Unable to remove EasyAnt builder from " + project.getName(), e); //$NON-NLS-1$
			return;
		}
		EasyAnt4EclipseActivator.logInfo("EasyAnt Builder removed from " + project.getName()); //$NON-NLS-1$
	}

	/**
	 * Get the store associated with Eclipse plugin.
	 * 
	 * @return the store of EasyAnt4Eclipse plugin
	 */
	private static IPreferenceStore getPluginStore() {
		return EasyAnt4EclipseActivator.getDefault().getPreferenceStore();
	}

	/**
	 * Removes the builds in excess of the maximum history size from the
	 * builds history list.
	 * 
	 */
	private static void cleanBuildHistory() {
		int maxHistorySize = EasyAnt4EclipsePreferencePage.getMaxBuildsHistorySizePreference();
		if (EasyAnt4EclipseBuilderHelper.LAST_BUILDS.size() > maxHistorySize) {
			// Removes from the tail down to index maxHistorySize, e.g. size 7 with max 5 removes
			// indexes 6 and 5.
			for (int k = EasyAnt4EclipseBuilderHelper.LAST_BUILDS.size() - 1; k > (maxHistorySize - 1); k--) {
				EasyAnt4EclipseBuilderHelper.LAST_BUILDS.remove(k);
			}
		}
	}

	/**
	 * Save our builds history to preferences
	 */
	private static void saveBuildsHistory() {
		IPreferenceStore store = EasyAnt4EclipseBuilderHelper.getPluginStore();
		String toStore = ""; //$NON-NLS-1$
		// Produces "a//b//c" with no trailing separator, matching the split in the static
		// initializer.
		for (int i = 0, size = EasyAnt4EclipseBuilderHelper.LAST_BUILDS.size(); i < size; i++) {
			toStore += EasyAnt4EclipseBuilderHelper.LAST_BUILDS.get(i).getName();
			if (i != size - 1) {
				toStore += EasyAnt4EclipseBuilderHelper.HISTORY_SEPARATOR;
			}
		}
		store.setValue(EasyAnt4EclipseBuilderHelper.PREFERENCE_BUILDS_HISTORY, toStore);
   }
}
