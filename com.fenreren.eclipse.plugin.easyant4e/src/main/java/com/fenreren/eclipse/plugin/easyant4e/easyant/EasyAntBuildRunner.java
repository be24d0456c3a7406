package com.fenreren.eclipse.plugin.easyant4e.easyant;

import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseException;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui.EasyAnt4EclipsePreferencePage;
import com.fenreren.eclipse.plugin.easyant4e.ivyde.IvyDEProjectConfiguration;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs "clean" then "publish-local" in the project folder, with workspace and project locations
 * passed as properties.
 */
public class EasyAntBuildRunner extends AbstractEasyAntRunner implements Runnable {

	/** Default EasyAnt build targets. */
	private static final String[] EASYANT_BUILDS_TARGETS = { "clean", "publish-local" }; //$NON-NLS-1$ //$NON-NLS-2$

	/** EasyAnt option for specifying Ivy module */
	private static final String EASYANT_OPTION_IVY_MODULE = "-f"; //$NON-NLS-1$

	/** EasyAnt option for specifying Ant build file. */
	private static final String EASYANT_OPTION_IVY_BUILDFILE = "-buildfile"; //$NON-NLS-1$

	/** Workspace EasyAnt Porperty */
	private static final String EASYANT_ADD_OPTION_WORKSPACE = "workspace"; //$NON-NLS-1$
	/** Workspace/basedir Ivy property. */
	private static final String EASYANT_ADD_OPTION_BASEDIR = "basedir"; //$NON-NLS-1$
	/** EasyAnt module directory property. */
	private static final String EASYANT_ADD_OPTION_EASYANT_MODULE_DIR = "easyant.module.dir"; //$NON-NLS-1$
	/** System property giving the EasyAnt debug port. */
	private static final String EASYANT_ADD_OPTION_EASYANT_DEBUG_PORT = "easyant.debug.port"; //$NON-NLS-1$
	/** Project Ivy settings file property. */
	private static final String EASYANT_ADD_OPTION_PROJECT_IVY_SETTINGS_FILE = "project.ivy.settings.file"; //$NON-NLS-1$

	private static final String EASYANT_DEBUG_AGENT_DEF = "-Xrunjdwp:transport=dt_socket,address={0},suspend=y,server=y"; //$NON-NLS-1$

	/**
	 * Instantiate a EasyAntBuildRunner.
	 *
	 * @param project the project we want to run easyant on
	 * @param monitor used for cancellation
	 */
	public EasyAntBuildRunner(final IProject project, final IProgressMonitor monitor) throws CoreException {
		// The superclass constructor has already resolved the java binary and filled the library
		// classpath before targets are added.
		super(project, monitor);

		// add default argument
		for (final String target : EASYANT_BUILDS_TARGETS) {
			this.addTarget(target);
		}

	}

	@Override
	protected File getBaseDir() {
		return container.getLocation().toFile();
	}

	@Override
	protected void addCustomKeyValueVMArguments() throws CoreException {
		try {
			// set EasyAnt workspace location
			String workspaceLocation = this.container.getWorkspace().getRoot().getLocation().toOSString();
			String projectLocation = this.container.getLocation().toOSString();
			String projectIvySettingsPath = IvyDEProjectConfiguration.getIvySettingsPath(this.container.getProject());
			addKeyValueArgument(EASYANT_ADD_OPTION_WORKSPACE, workspaceLocation);
			addKeyValueArgument(EASYANT_ADD_OPTION_BASEDIR, projectLocation);
			addKeyValueArgument(EASYANT_ADD_OPTION_EASYANT_MODULE_DIR, projectLocation);
			addKeyValueArgument(EASYANT_ADD_OPTION_PROJECT_IVY_SETTINGS_FILE, projectIvySettingsPath);

			// Debug port
			String debugPort = System.getProperty(EASYANT_ADD_OPTION_EASYANT_DEBUG_PORT);
			// Only a purely numeric port is accepted; any other value adds no debug agent.
			if (debugPort != null && debugPort.matches("\\d+")) { //$NON-NLS-1$
				// Spawn debugger in Java VM
				String debugAgentDefinition = MessageFormat.format(EASYANT_DEBUG_AGENT_DEF, debugPort);
				// Added through addArgument, so it falls after the default -D properties but still
				// before the main class.
				addArgument(debugAgentDefinition);
			}

			// Use build-types repository
			if (EasyAnt4EclipsePreferencePage.getUseModuleRepositoryAsBuildTypesRepositoryPreference()) {
				addBraveTorBuildTypesRepoDirArguments();
			}

		} catch (EasyAnt4EclipseException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", //$NON-NLS-1$
					"Cannot set default parameters for the build. Please set the path to Ivy settings file in Ivy Preferences page.")); //$NON-NLS-1$
		}
	}

	/**
	 * Set the Ivy module relative path to use for EasyAnt.
	 *
	 * @param ivyModulePath the relative path
	 */
	public void setIvyModulePath(String ivyModulePath) {
		// Calling this twice adds "-f" once more, and run() then keeps only the first "-f" token.
		this.addEasyAntArgument(EASYANT_OPTION_IVY_MODULE);
		this.addEasyAntArgument(ivyModulePath);
	}

	/**
	 * Set the build file.
	 *
	 * @param ivyBuildFilePath the relative path
	 */
	public void setIvyBuildFilePath(String ivyBuildFilePath) {
		this.addEasyAntArgument(EASYANT_OPTION_IVY_BUILDFILE);
		this.addEasyAntArgument(ivyBuildFilePath);
	}
}
