package com.fenreren.eclipse.plugin.easyant4e.eclipse;

import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModule;
import com.fenreren.eclipse.plugin.easyant4e.util.ProjectToolBox;
import com.fenreren.eclipse.plugin.easyant4e.util.SequenceJobRunner;

import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Helper class to ease the use of {@link ProjectToolBox} methods of skeleton
 * execution.
 */
public class EasyAnt4EclipseSkeletonHelper {

    /**
     * Private constructor to prevent instanciation.
     */
    private EasyAnt4EclipseSkeletonHelper() {
    }

    /**
     * Creates an new project based on an skeleton in the workspace root path.
     *
     * @param skeletonOrg
     *            the skeleton organisation name
     * @param skeletonMod
     *            the skeleton name
     * @param skeletonRev
     *            the skeleton revision
     * @param projectName
     *            new project name
     * @param projectOrg
     *            the organisation name of the new project to generate.
     * @param projectMod
     *            the module name of the new project to generate.
     * @param projectRev
     *            the revision name of the new project to generate.
     * @param additionalProperties
     *            properties needed by the skeleton
     */
    public static void createProject(String skeletonOrg, String skeletonMod, String skeletonRev, String projectName,
            String projectOrg, String projectMod, String projectRev, Map<String, String> additionalProperties) {
        final IvyModule skeleton = new IvyModule(skeletonOrg, skeletonMod, skeletonRev);
        EasyAnt4EclipseSkeletonHelper.createProject(skeleton, projectName, projectOrg, projectMod, projectRev, additionalProperties);
    }

    /**
     * Creates an new project based on an skeleton in the workspace root path.
     *
     * @param skeleton
     *            the skeleton object
     * @param projectName
     *            new project name
     * @param projectOrg
     *            the organisation name of the new project to generate.
     * @param projectMod
     *            the module name of the new project to generate.
     * @param projectRev
     *            the revision name of the new project to generate.
     * @param additionalProperties
     *            properties needed by the skeleton
     */
    public static void createProject(final IvyModule skeleton, String projectName, final String projectOrg, final String projectMod, final String projectRev,
            final Map<String, String> additionalProperties) {
        // The project handle is obtained on the calling thread; the project itself is created on
        // the background thread.
        final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        // Work runs on a new thread so the caller returns immediately; completion and errors are
        // not reported back here.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The final argument differs from executeSkeleton, which passes false and
                // schedules its own refresh.
                ProjectToolBox.createProjectFromSkeleton(project, skeleton, projectOrg, projectMod, projectRev, additionalProperties, true);
            }
        }).start();
    }

    /**
     * Creates a new project based on an skeleton in the path provided
     *
     * @param skeleton
     *            the skeleton object
     * @param targetDir
     *            project target dir
     * @param projectOrg
     *            the organisation name of the new project to generate.
     * @param projectMod
     *            the module name of the new project to generate.
     * @param projectRev
     *            the revision name of the new project to generate.
     * @param additionalProperties
     *            properties needed by the skeleton
     */
    public static void executeSkeleton(final IvyModule skeleton, final IContainer targetDir, final String projectOrg, final String projectMod, final String projectRev,
            final Map<String, String> additionalProperties) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SequenceJobRunner runner = new SequenceJobRunner();
                // Jobs run in sequence so the refresh happens only after the skeleton has been
                // generated.
                runner.addJob(ProjectToolBox.createProjectFromSkeleton(targetDir, skeleton, projectOrg, projectMod, projectRev, additionalProperties, false));
                // The refresh covers the whole enclosing project of targetDir, not only the target
                // folder.
                runner.addJob(ProjectToolBox.refreshWholeProject(targetDir.getProject(), false));
                runner.scheduleJobs();
            }
        }).start();
    }
}
