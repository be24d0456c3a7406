package com.fenreren.eclipse.plugin.easyant4e.util;

import com.fenreren.eclipse.plugin.easyant4e.easyant.EasyAntSkeletonRunner;
import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModule;

import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * This class provides some utilities method to manipulate project using Eclipse API.
 */
public class ProjectToolBox {

	/**
	 * Disabled constructor.
	 */
	private ProjectToolBox() {
		super();
	}

	/**
	 * Create a project using Job API.
	 *
	 * @param project
	 *            The not yet created project
	 * @param scheduleNow
	 *            Is it should be scheduled immediately or not
	 * @return The job that will create the project.
	 */
	public static Job createProject(final IProject project, final boolean scheduleNow) {
		final IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();
		final Job createJob = new WorkspaceJob(String.format("Creating project '%s'.", project.getName())) {
			@Override
			public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
				try {
					project.create(monitor);
					return Status.OK_STATUS;
				} catch (final CoreException e) {
					// Failures are reported through the returned status rather than thrown, so the
					// job manager logs them and later jobs are not interrupted by an exception.
					return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getMessage(), e);
				}
			}
		};

		// The create rule locks the project so other workspace operations on it wait until the job
		// finishes.
		createJob.setRule(ruleFactory.createRule(project));

		if (scheduleNow) {
			createJob.schedule();
		}

		return createJob;
	}

	/**
	 * Create project contain using Job API.
	 *
	 * @param container
	 *            The container that will contains project content (generative case only)
	 * @param skeleton
	 *            The IvyModule that describe the Easyant Skeleton to execute
	 * @param projectOrg
	 *            The organization name for the project to generate
	 * @param projectMod
	 *            The module name for the project to generate
	 * @param projectRev
	 *            The module revision for the project to generate
	 * @param additionalProperties
	 *            Additional properties passed to the skeleton
	 * @param scheduleNow
	 *            Is the job should be scheduled now ?
	 * @return The job that will trigger the create.
	 */
	public static Job createProjectFromSkeleton(final IContainer container, final IvyModule skeleton,
			final String projectOrg, final String projectMod, final String projectRev,
			final Map<String, String> additionalProperties, final boolean scheduleNow) {
		final IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();

		final Job openJob = new WorkspaceJob(String.format("Execute Easyant skeleton '%s'  on '%s'.",
				skeleton.getModule(), container.getName())) {
			@Override
			public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
				try {
					// The skeleton writes files into the container before the project exists in
					// the workspace; creating the project afterwards makes Eclipse pick up the
					// generated content.
					final EasyAntSkeletonRunner easyAntSkeletonRunner = new EasyAntSkeletonRunner(container,
							monitor, skeleton, projectOrg, projectMod, projectRev,
							additionalProperties);
					easyAntSkeletonRunner.run();

					// Now that we have all resources generated, open the project (a skeleton run in
					// an existing project only fills its folder).
					if (!container.getProject().exists()) {
						container.getProject().create(monitor);
						container.getProject().open(monitor);
					}

					return Status.OK_STATUS;
				} catch (final CoreException e) {
					return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getMessage(), e);
				}
			}
		};

		// The rule covers the container only; the skeleton runner and project creation both
		// operate inside it.
		openJob.setRule(ruleFactory.createRule(container));

		if (scheduleNow) {
			openJob.schedule();
		}

		return openJob;
	}

	/**
	 * Open a project using Job API.
	 *
	 * @param project
	 *            The not yet open project
	 * @param scheduleNow
	 *            Is it should be scheduled immediately or not
	 * @return The job that will open the project.
	 */
	public static Job openProject(final IProject project, final boolean scheduleNow) {
		// No scheduling rule is set here, so this job is not serialized against other workspace
		// jobs by a rule of its own.
		final Job openJob = new WorkspaceJob(String.format("Creating project '%s'.", project.getName())) {
			@Override
			public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
				try {
					project.open(monitor);
					return Status.OK_STATUS;
				} catch (final CoreException e) {
					return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getMessage(), e);
				}
			}
		};

		if (scheduleNow) {
			openJob.schedule();
		}

		return openJob;
	}

	/**
	 * Refresh a project by refreshing everything within it.
	 * <p>
	 * This method refresh all project members include file not yet present in workspace.
	 * </p>
	 *
	 * @param project
	 *            The project to refresh.
	 * @param scheduleNow
	 *            Is it should be scheduled immediately or not ?
	 * @return The job that will refresh.
	 * @see org.eclipse.core.resources.IResource#DEPTH_INFINITE
	 * @see org.eclipse.core.resources.IResource#refreshLocal(int, IProgressMonitor)
	 */
	public static Job refreshWholeProject(final IProject project, final boolean scheduleNow) {
		// Obtain the rule factory for IResource.
		final IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();

		final Job refreshJob = new WorkspaceJob(String.format("Refreshing project '%s'.", project.getName())) {
			@Override
			public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
				try {
					// Infinite depth also picks up files written to disk outside the workspace
					// API, such as generated content.
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					return Status.OK_STATUS;
				} catch (final CoreException e) {
					return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getMessage(), e);
				}
			}
		};

		// Create a lock within the project members.
		refreshJob.setRule(ruleFactory.refreshRule(project));

		if (scheduleNow) {
			refreshJob.schedule();
		}

		return refreshJob;
	}

	/**
	 * Create a folder using Job API.
	 *
	 * @param project
	 *            The project where to create the folder
	 * @param relativePath
	 *            The relative path to project for the folder
	 * @param scheduleNow
	 *            Is it should be scheduled immediately or not
	 * @return The job that will create the folder.
	 */
	public static Job createFolder(final IProject project, final String relativePath, final boolean scheduleNow) {
		// Obtain the rule factory for IResource.
		final IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();

		final IFolder folder = project.getFolder(relativePath);
		final Job createJob = new WorkspaceJob(String.format("Creating folder '%s'.", folder.getName())) {
			@Override
			public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
				try {
					// The existence check keeps a rerun from failing when the folder was already
					// created.
					if (!folder.exists()) {
						// force=true tolerates a folder that exists on disk but not in the
						// workspace; local=true creates it on disk.
						folder.create(true, true, monitor);
					}
					return Status.OK_STATUS;
				} catch (final CoreException e) {
					return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getMessage(), e);
				}
			}
		};

		createJob.setRule(ruleFactory.createRule(folder));

		if (scheduleNow) {
			createJob.schedule();
		}

		return createJob;

	}

	/**
	 * Delete a folder using Job API, if it exists.
	 * <p>
	 * Method is recursive.
	 * </p>
	 *
	 * @param project
	 *            The project where to delete the folder
	 * @param relativePath
	 *            The relative path to project for the folder
	 * @param scheduleNow
	 *            Is it should be scheduled immediately or not
	 * @return The job that will delete the folder.
	 * @see org.eclipse.core.resources.IResource#delete(boolean, IProgressMonitor)
	 */
	public static Job deleteFolder(final IProject project, final String relativePath, final boolean scheduleNow) {
		// Obtain the rule factory for IResource.
		final IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();

		final IFolder folder = project.getFolder(relativePath);
		final Job deleteJob = new WorkspaceJob(String.format("Deleting folder '%s'.", folder.getName())) {
			@Override
			public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
				try {
					if (folder.exists()) {
						// force=true deletes even when resources are out of sync with the file
						// system.
						folder.delete(true, monitor);
					}
					return Status.OK_STATUS;
				} catch (final CoreException e) {
					return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getMessage(), e);
				}
			}
		};

		deleteJob.setRule(ruleFactory.deleteRule(folder));

		if (scheduleNow) {
			deleteJob.schedule();
		}

		return deleteJob;
	}

	/**
	 * Updates this project with the given description.
	 * <p>
	 * The natures and builders in the description must be consistent; that is, there be a one-to-one mapping between
	 * build commands and natures. In particular, if natures have been added since the last snapshot was taken,
	 * additional build commands must be added as well.
	 * </p>
	 *
	 * @param project
	 *            The project to update
	 * @param description
	 *            Description to set
	 * @param scheduleNow
	 *            Is it should be scheduled immediately or not ?
	 * @return The job that will update the description of the project.
	 */
	public static Job updateDescription(final IProject project, final IProjectDescription description,
			final boolean scheduleNow) {
		final Job updateJob = new WorkspaceJob(String.format("Updating description of project '%s'.", project.getName())) {

			@Override
			public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
				try {
					project.setDescription(description, monitor);
					return Status.OK_STATUS;
				} catch (final CoreException e) {
					return new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", e.getMessage(), e);
				}
			}
		};

		// Setting a description can touch the workspace, so the rule locks the parent (the
		// workspace root) rather than just the project.
		updateJob.setRule(project.getParent());

		if (scheduleNow) {
			updateJob.schedule();
		}

		return updateJob;
	}

	/**
	 * Indicates if the resource is a member of this project. To be consider, the resource should reside in project and
	 * located in the given folder.
	 * <p>
	 * A resource is a member of the folder if it is or if is located in this folder hierarchy.
	 * </p>
	 *
	 * @param project
	 *            The project to check it's a member of
	 * @param folder
	 *            The folder to match the resource against
	 * @param resource
	 *            The resource to check for membership
	 * @return True is the resource is a member of this project, false otherwise
	 * @see org.eclipse.core.resources.IProject#getFullPath()
	 */
	public static boolean isMember(final IProject project, final IFolder folder, final IResource resource) {
		final IPath projectPath = project.getFullPath();
		final IPath folderPath = folder.getFullPath();
		final IPath resourcePath = resource.getFullPath();

		// Comparison is by whole path segments.
		final boolean areProjectParts = projectPath.isPrefixOf(folderPath) && projectPath.isPrefixOf(resourcePath);
		// The folder itself counts as its own member, since its path is a prefix of itself.
		final boolean isMember = folderPath.isPrefixOf(resourcePath);

		if (areProjectParts && isMember) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the folder into which the compiler puts its generated '.class' files.
	 *
	 * @return The associated output folder or null
	 */
	public static IFolder getOutputLocation(final IProject project) throws CoreException {
		final IJavaProject javaProject = getJavaProject(project);
		if (javaProject == null) {
			return null;
		}

		// The output location is a workspace-relative full path, so it is resolved from the root,
		// not the project.
		return ResourcesPlugin.getWorkspace().getRoot().getFolder(javaProject.getOutputLocation());
	}

	/**
	 * Get if exists the Java project associated to this IProject.
	 *
	 * @return The associated Java Project or null
	 */
	public static IJavaProject getJavaProject(final IProject project) throws CoreException {
		if (project.hasNature(JavaCore.NATURE_ID)) {
			return JavaCore.create(project);
		} else {
			return null;
		}
	}
}
