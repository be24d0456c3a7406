package com.fenreren.eclipse.plugin.easyant4e.builder;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.easyant.EasyAntBuildRunner;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseConsoleHelper;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui.EasyAnt4EclipsePreferencePage;
import com.fenreren.eclipse.plugin.easyant4e.ivyde.IvyDEProjectConfiguration;
import com.fenreren.eclipse.plugin.easyant4e.util.MutexSchedulingRule;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;

/**
 * Builds are run on demand through doFullBuild, not through the incremental builder protocol.
 */
public class EasyAnt4EclipseBuilder extends IncrementalProjectBuilder {

	private static final String ELLIPSIS_AS_STRING = "\u2026";
	private static final String MESSAGE_BUILDING_PROJECT = "Building project '%s'"
			+ ELLIPSIS_AS_STRING;
	private static final String MESSAGE_CONFIGURING_PROJECT = "Configuring project '%s'"
			+ ELLIPSIS_AS_STRING;
	private static final String MESSAGE_REFRESHING_PROJECT = "Refreshing project '%s'"
			+ ELLIPSIS_AS_STRING;

	public static final String BUILDER_ID = EasyAnt4EclipseActivator.PLUGIN_ID
			+ ".EasyAnt4EclipseBuilder";

	private static final MutexSchedulingRule MUTEX_RULE = new MutexSchedulingRule();

	/**
	 * Returning null means no other projects are tracked for deltas; automatic and incremental
	 * builds do nothing.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
			throws CoreException {
		// ignore builds since full builds are manually forced by user
		return null;
	}

	/**
	 * The monitor argument is not used; each job receives its own monitor from the Job framework.
	 */
	public static void doFullBuild(IProject project, IProgressMonitor monitor) {
		// we use Job API for building since we want the user to be able to
		// continue to work with the IDE during the build
		Job createBuildOperation = createBuildOperation(project);
		// The refresh job shares the build job's rule, so it runs once the build has written its
		// files.
		createBuildOperation.schedule();
		Job refreshProjectOperation = createRefreshProjectOperation(project);
		refreshProjectOperation.schedule();
	}

	/**
	 * Runs EasyAnt, reusing services from Ivy & IvyDE, as well as Eclipse
	 * console in order to display EasyAnt build output and control buid
	 * cancellation.
	 * 
	 * @param project
	 * @param monitor
	 *            the given monitor is understood to be already initialized to
	 *            contain as much as possible the synchronous portion of build
	 *            before we actually enter the asynchronous domain with Jobs.
	 */
	private static void runBuild(IProject project, IProgressMonitor monitor) {
		// Each beginTask call relabels the same monitor to show the current phase; the amount of
		// work stays unknown throughout.
		monitor.beginTask(String.format(MESSAGE_BUILDING_PROJECT, project
				.getName()), IProgressMonitor.UNKNOWN);

		EasyAnt4EclipseConsoleHelper.showConsole(project);
		// The console is cleared before the cancel check, so a build cancelled at this point still
		// leaves an empty console.
		EasyAnt4EclipseConsoleHelper.clear(project);

		if (monitor.isCanceled())
			return;

		try {
			monitor.beginTask(String.format(MESSAGE_CONFIGURING_PROJECT,
					project.getName()), IProgressMonitor.UNKNOWN);

			String ivyModulePath = IvyDEProjectConfiguration
					.getIvyModulePath(project);
			String ivyBuildFilePath = IvyDEProjectConfiguration
					.getIvyBuildFilePath(project);
			EasyAntBuildRunner easyAntRunner = new EasyAntBuildRunner(project,
					monitor);
			easyAntRunner.setIvyModulePath(ivyModulePath);
			// A build file path is optional; when none is configured the runner keeps its own
			// default.
			if (ivyBuildFilePath != null) {
				easyAntRunner.setIvyBuildFilePath(ivyBuildFilePath);
			}
			easyAntRunner.setVerbose(EasyAnt4EclipsePreferencePage
					.getEasyAntVerbosePreference());

			monitor.beginTask(String.format(MESSAGE_BUILDING_PROJECT, project
					.getName()), IProgressMonitor.UNKNOWN);
			easyAntRunner.run();
			// done() is reached only on success; after an exception the error goes to both the
			// project console and the plug-in log.
			monitor.done();
		} catch (Exception e) {
			EasyAnt4EclipseConsoleHelper.logError(project, e.getMessage());
			EasyAnt4EclipseActivator.logError(e.getMessage(), e);
		}
	}

	private static Job createBuildOperation(final IProject project) {
		Job job = new Job(String.format(MESSAGE_BUILDING_PROJECT, project
				.getName())) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				runBuild(project, monitor);
				// Always reports OK, because failures are already reported through the console and
				// the log instead of the job status.
				return Status.OK_STATUS;
			}
		};
		// only one at a time since "there can be only one" console bound to an
		// Ant invoider thus maybe only one easyant console
		job.setRule(MUTEX_RULE);
		return job;
	}

	private static Job createRefreshProjectOperation(final IProject project) {
		Job job = new Job(String.format(MESSAGE_REFRESHING_PROJECT, project
				.getName())) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				// The refresh covers the whole project tree, so it can take a while on large
				// projects.
				try {
					// build will likely have added new files to the project,
					// refresh so that Eclipse UI reflects those changes
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				} catch (CoreException e) {
					return e.getStatus();
				}
				return Status.OK_STATUS;
			}
		};
		job.setRule(MultiRule.combine(MUTEX_RULE, project.getWorkspace().getRuleFactory().refreshRule(project)));
		return job;
	}

}
