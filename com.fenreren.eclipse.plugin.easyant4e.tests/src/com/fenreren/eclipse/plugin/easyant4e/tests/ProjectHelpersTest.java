/*
 * Checks the helpers that edit project descriptions and the ProjectToolBox workspace jobs, using
 * real workspace projects. The builder and nature helpers are each called twice in a row to show
 * that adding and removing are idempotent, and counts read from the description rule out
 * duplicates. ProjectToolBox methods return jobs, and each job is joined so the next assertion
 * sees the finished change.
 */
package com.fenreren.eclipse.plugin.easyant4e.tests;

import static com.fenreren.eclipse.plugin.easyant4e.tests.Workbench.project;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

import com.fenreren.eclipse.plugin.easyant4e.builder.EasyAnt4EclipseBuilder;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseBuilderHelper;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseNatureHelper;
import com.fenreren.eclipse.plugin.easyant4e.util.ProjectToolBox;

@SuppressWarnings("deprecation")
public class ProjectHelpersTest {

	/**
	 * Counts the build-spec entries whose builder name equals the builder id, so 1 after two adds
	 * proves there is no duplicate.
	 */
	private static long builders(IProject project) throws Exception {
		return Arrays.stream(project.getDescription().getBuildSpec()).map(ICommand::getBuilderName)
				.filter(EasyAnt4EclipseBuilder.BUILDER_ID::equals).count();
	}

	/** The builder is added once, an automatic build through it does nothing, and it is removed. */
	@Test
	public void addsAndRemovesTheBuilder() throws Exception {
		IProject project = project("j13b", "a.txt", "a");
		assertFalse(EasyAnt4EclipseBuilderHelper.hasBuilder(project));
		EasyAnt4EclipseBuilderHelper.addBuilder(project);
		EasyAnt4EclipseBuilderHelper.addBuilder(project);
		assertTrue(EasyAnt4EclipseBuilderHelper.hasBuilder(project));
		assertEquals(1, builders(project));

		// A full build with the builder installed must leave the project unchanged: a.txt stays
		// the only member, with dot files such as .project filtered out.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertArrayEquals(new String[] { "a.txt" },
				Arrays.stream(project.members()).map(r -> r.getName()).filter(n -> !n.startsWith(".")).toArray());

		EasyAnt4EclipseBuilderHelper.removeBuilder(project);
		EasyAnt4EclipseBuilderHelper.removeBuilder(project);
		assertFalse(EasyAnt4EclipseBuilderHelper.hasBuilder(project));
		// Zero entries, not just no EasyAnt builder: the project is left with no builders at all.
		assertEquals(0, project.getDescription().getBuildSpec().length);
	}

	/** The nature is added once and removed. */
	@Test
	public void addsAndRemovesTheNature() throws Exception {
		IProject project = project("j13n");
		EasyAnt4EclipseNatureHelper.addNature(project);
		EasyAnt4EclipseNatureHelper.addNature(project);
		assertTrue(EasyAnt4EclipseNatureHelper.hasNature(project));
		// Exactly one nature, since the new project had none before the add.
		assertEquals(1, project.getDescription().getNatureIds().length);

		EasyAnt4EclipseNatureHelper.removeNature(project);
		EasyAnt4EclipseNatureHelper.removeNature(project);
		assertFalse(EasyAnt4EclipseNatureHelper.hasNature(project));
		assertEquals(0, project.getDescription().getNatureIds().length);
	}

	/** The ProjectToolBox jobs on a real project, membership, and the Java project's output folder. */
	@Test
	public void runsTheWorkspaceJobs() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("j13t");
		// join waits for the job, so the project exists when it is checked.
		ProjectToolBox.createProject(project, true).join();
		assertTrue(project.exists());
		ProjectToolBox.openProject(project, true).join();
		assertTrue(project.isOpen());

		ProjectToolBox.createFolder(project, "gen", true).join();
		IFolder folder = project.getFolder("gen");
		assertTrue(folder.exists());
		// Written straight to disk, bypassing the workspace, so the file is visible only after the
		// refresh.
		Files.writeString(folder.getLocation().toFile().toPath().resolve("outside.txt"), "x");
		ProjectToolBox.refreshWholeProject(project, true).join();
		assertTrue(folder.getFile("outside.txt").exists());
		// Cases: a file in the folder is a member, a file elsewhere in the project is not, and the
		// folder itself is.
		assertTrue(ProjectToolBox.isMember(project, folder, folder.getFile("outside.txt")));
		assertFalse(ProjectToolBox.isMember(project, folder, project.getFile("other.txt")));
		assertTrue(ProjectToolBox.isMember(project, folder, folder));
		// "generated/x" starts with the characters "gen" but lies in a different folder, so
		// membership is not a plain string-prefix test.
		assertFalse(ProjectToolBox.isMember(project, folder, project.getFile("generated/x")));
		IProject sibling = ResourcesPlugin.getWorkspace().getRoot().getProject("j13t2");
		// A folder with the same name in another project does not count.
		assertFalse(ProjectToolBox.isMember(project, sibling.getFolder("gen"), sibling.getFile("gen/x")));

		ProjectToolBox.deleteFolder(project, "gen", true).join();
		assertFalse(folder.exists());

		// Without the Java nature there is no Java project, and the output location is null.
		assertNull(ProjectToolBox.getJavaProject(project));
		assertNull(ProjectToolBox.getOutputLocation(project));
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		ProjectToolBox.updateDescription(project, description, true).join();
		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		// Once the Java nature is set, the output location is expected to be the project's bin
		// folder.
		assertEquals(project.getFolder("bin"), ProjectToolBox.getOutputLocation(project));
	}
}
