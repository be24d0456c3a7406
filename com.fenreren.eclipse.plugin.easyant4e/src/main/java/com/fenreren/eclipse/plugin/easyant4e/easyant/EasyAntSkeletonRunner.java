/*
 * Generates a new project from a skeleton module by running EasyAnt's skeleton:generate target in
 * a child JVM. The constructor stores the skeleton and project coordinates and queues the target
 * plus the -noinput option. When the inherited run() builds the command line, it calls
 * addCustomKeyValueVMArguments after the default arguments, so these -Dkey=value entries come
 * after the defaults. The process then starts in the workspace root.
 */
package com.fenreren.eclipse.plugin.easyant4e.easyant;

import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui.EasyAnt4EclipsePreferencePage;
import com.fenreren.eclipse.plugin.easyant4e.ivy.IvyModule;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class EasyAntSkeletonRunner extends AbstractEasyAntRunner implements Runnable {

	/** EasyAnt user Ivy settings. */
	private static final String EASYANT_ADD_OPTION_IVY_SETTINGS_URL = "ivy.settings.url"; //$NON-NLS-1$
	/** EasyAnt user Ivy settings. */
	private static final String EASYANT_ADD_OPTION_IVY_SETTINGS_FILE = "ivy.settings.file"; //$NON-NLS-1$
	/** Skeleton EasyAnt Porperty */
	private static final String EASYANT_ADD_OPTION_SKELETON_ORG = "skeleton.org"; //$NON-NLS-1$
	private static final String EASYANT_ADD_OPTION_SKELETON_MODULE = "skeleton.module"; //$NON-NLS-1$
	private static final String EASYANT_ADD_OPTION_SKELETON_REV = "skeleton.rev"; //$NON-NLS-1$
	private static final String EASYANT_ADD_OPTION_SKELETON_TARGET_DIR = "skeleton.target.dir"; //$NON-NLS-1$
	/** Eclipse EasyAnt Project */
	private static final String EASYANT_ADD_OPTION_PROJECT_ORG = "project.org"; //$NON-NLS-1$
	private static final String EASYANT_ADD_OPTION_PROJECT_MODULE = "project.module"; //$NON-NLS-1$
	private static final String EASYANT_ADD_OPTION_PROJECT_REV = "project.rev"; //$NON-NLS-1$

	/** Project revision. */
	private final String projectRevision;
	/** Project module. */
	private final String projectModule;
	/** Project organization. */
	private final String projectOrganization;
	/** Skeleton. */
	private final IvyModule skeletonModule;
	/** Additional properties */
	private final Map<String, String> additionalProperties;

	/**
	 * Instantiate a EasyAntRunner with classpath.
	 *
	 * @param container the project we want to run easyant on
	 * @param monitor   used for cancellation
	 */
	public EasyAntSkeletonRunner(final IContainer container, final IProgressMonitor monitor, IvyModule skeleton,
			final String projectOrg, final String projectMod, final String projectRev,
			final Map<String, String> additionalProperties) throws CoreException {
		// The superclass resolves the java binary and adds the plugin's lib jars to the classpath,
		// so a CoreException can be thrown here before any field below is assigned.
		super(container, monitor);

		this.skeletonModule = skeleton;
		this.projectOrganization = projectOrg;
		this.projectModule = projectMod;
		this.projectRevision = projectRev;
		this.additionalProperties = additionalProperties;

		// run() appends targets after all EasyAnt arguments, so this target ends up last on the
		// command line, following -noinput.
		this.addTarget("skeleton:generate"); //$NON-NLS-1$
		this.addEasyAntArgument("-noinput"); //$NON-NLS-1$
	}

	@Override
	protected File getBaseDir() {
		// Unlike the build runner, the child process's working directory is the workspace root
		// rather than the container's own location.
		return container.getWorkspace().getRoot().getLocation().toFile();
	}

	@Override
	protected void addCustomKeyValueVMArguments() {
		// set EasyAnt Ivy settings
		String easyAntIvySettingsPath = EasyAnt4EclipsePreferencePage.getEasyAntIvySettingsPreference()
				.getAbsolutePath();

		// Both Ivy settings keys get the same absolute file path from the preference.
		addKeyValueArgument(EASYANT_ADD_OPTION_IVY_SETTINGS_FILE, easyAntIvySettingsPath);
		addKeyValueArgument(EASYANT_ADD_OPTION_IVY_SETTINGS_URL, easyAntIvySettingsPath);

		// set skeleton values
		addKeyValueArgument(EASYANT_ADD_OPTION_SKELETON_ORG, skeletonModule.getOrganization());
		addKeyValueArgument(EASYANT_ADD_OPTION_SKELETON_MODULE, skeletonModule.getModule());
		addKeyValueArgument(EASYANT_ADD_OPTION_SKELETON_REV, skeletonModule.getRevision());
		// The target directory is the parent's location joined with the container name. For
		// example, parent /ws and container demo give /ws/demo.
		addKeyValueArgument(EASYANT_ADD_OPTION_SKELETON_TARGET_DIR,
				new File(container.getParent().getLocation().toFile(), container.getName()).getAbsolutePath());

		// set project values
		addKeyValueArgument(EASYANT_ADD_OPTION_PROJECT_ORG, this.projectOrganization);
		addKeyValueArgument(EASYANT_ADD_OPTION_PROJECT_MODULE, this.projectModule);
		addKeyValueArgument(EASYANT_ADD_OPTION_PROJECT_REV, this.projectRevision);

		// A null map simply adds nothing. addKeyValueArgument skips only an exact duplicate
		// -Dkey=value string, so a key already set here with a different value becomes a second
		// argument.
		if (additionalProperties != null) {
			for (Map.Entry<String, String> entry : additionalProperties.entrySet()) {
				addKeyValueArgument(entry.getKey(), entry.getValue());
			}
		}
	}
}
