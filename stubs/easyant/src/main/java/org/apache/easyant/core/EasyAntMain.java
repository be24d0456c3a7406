/*
 * Stand-in for Apache EasyAnt's command line (org.apache.easyant.core.EasyAntMain), which no registry
 * serves. The plug-in runs it as a separate java process with its lib/ folder as class path. It reads
 * the arguments of the plug-in's runners and hands the work on to Apache Ant and Apache Ivy:
 * - build targets run from the -buildfile (the project's module.ant) in the working directory, with
 *   the -D system properties;
 * - skeleton:generate resolves skeleton.org#skeleton.module;skeleton.rev with Ivy from the settings of
 *   -Divy.settings.file, unpacks its artifact into skeleton.target.dir and fills its @name@ tokens from
 *   the -D properties.
 */
package org.apache.easyant.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterSet;

public final class EasyAntMain {

	private static final String SKELETON_GENERATE = "skeleton:generate";

	private EasyAntMain() {
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}

	static int run(String[] args) {
		File buildFile = null;
		int level = Project.MSG_INFO;
		List<String> targets = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-configfile":
			case "-f":
				i++; // EasyAnt configuration and module descriptor: the build file reads what it needs
				break;
			case "-buildfile":
				buildFile = new File(args[++i]);
				break;
			case "-v":
				level = Math.max(level, Project.MSG_VERBOSE);
				break;
			case "-d":
				level = Project.MSG_DEBUG;
				break;
			case "-noinput":
				break;
			default:
				targets.add(args[i]);
			}
		}
		Project project = newProject(level);
		try {
			if (targets.remove(SKELETON_GENERATE)) {
				generateSkeleton(project);
			}
			if (!targets.isEmpty()) {
				if (buildFile == null || !buildFile.isFile()) {
					throw new BuildException("No build file (module.ant) to run " + targets + " from.");
				}
				project.setUserProperty("ant.file", buildFile.getAbsolutePath());
				ProjectHelper.configureProject(project, buildFile);
				project.executeTargets(new Vector<>(targets));
			}
			project.fireBuildFinished(null);
			return 0;
		} catch (BuildException | IOException | ParseException e) {
			project.fireBuildFinished(e instanceof BuildException ? e : new BuildException(e));
			return 1;
		}
	}

	private static Project newProject(int level) {
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(level);
		project.addBuildListener(logger);
		project.fireBuildStarted();
		// the -D system properties become the project's properties
		project.init();
		return project;
	}

	private static void generateSkeleton(Project project) throws IOException, ParseException {
		ModuleRevisionId skeleton = ModuleRevisionId.newInstance(required("skeleton.org"),
				required("skeleton.module"), required("skeleton.rev"));
		File targetDir = new File(required("skeleton.target.dir"));
		// IvySettings takes the system properties (such as <name>.repo.dir) as variables
		IvySettings settings = new IvySettings();
		settings.load(new File(required("ivy.settings.file")));
		ResolveOptions options = new ResolveOptions().setConfs(new String[] { "*" }).setTransitive(false);
		ResolveReport report = Ivy.newInstance(settings).resolve(skeleton, options, false);
		if (report.hasError() || report.getAllArtifactsReports().length == 0) {
			throw new BuildException("Cannot resolve skeleton " + skeleton + ": " + report.getAllProblemMessages());
		}
		project.log("Generating " + skeleton + " into " + targetDir);
		File unpacked = Files.createTempDirectory("skeleton").toFile();
		try {
			for (ArtifactDownloadReport artifact : report.getAllArtifactsReports()) {
				Expand expand = new Expand();
				expand.setProject(project);
				expand.setTaskName("unzip");
				expand.setSrc(artifact.getLocalFile());
				expand.setDest(unpacked);
				expand.execute();
			}
			Copy copy = new Copy();
			copy.setProject(project);
			copy.setTaskName("copy");
			copy.setTodir(targetDir);
			FileSet files = new FileSet();
			files.setDir(unpacked);
			copy.addFileset(files);
			FilterSet tokens = copy.createFilterSet();
			for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
				tokens.addFilter(property.getKey().toString(), property.getValue().toString());
			}
			copy.execute();
		} finally {
			Delete delete = new Delete();
			delete.setProject(project);
			delete.setTaskName("delete");
			delete.setDir(unpacked);
			delete.execute();
		}
	}

	private static String required(String property) {
		String value = System.getProperty(property);
		if (value == null) {
			throw new BuildException("Missing property " + property + ".");
		}
		return value;
	}
}
