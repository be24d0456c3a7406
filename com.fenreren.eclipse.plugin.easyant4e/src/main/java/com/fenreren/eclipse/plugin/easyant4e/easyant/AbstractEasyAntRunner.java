package com.fenreren.eclipse.plugin.easyant4e.easyant;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.conf.EasyAnt4EclipseConfiguration;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseConsoleHelper;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui.EasyAnt4EclipsePreferencePage;
import com.fenreren.eclipse.plugin.easyant4e.ivyde.IvyDEPreferenceStoreReader;
import com.fenreren.eclipse.plugin.easyant4e.offlinerepo.EasyAnt4EclipseOfflineRepoActivator;
import com.fenreren.eclipse.plugin.easyant4e.offlinerepo.EasyAnt4EclipseOfflineRepoInstaller;
import com.fenreren.bravetor.workbench.std.arch.BraveTorArchitecture;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.ant.core.Property;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.osgi.framework.Bundle;

/**
 * This class allows to run EasyAnt from Eclipse.
 */
public abstract class AbstractEasyAntRunner implements Runnable {

	/** BIN directory name. */
	private static final String BIN = "bin"; //$NON-NLS-1$

	/** JRE directory name. */
	private static final String JRE = "jre"; //$NON-NLS-1$

	/** EXE file extension. */
	private static final String EXE = ".exe"; //$NON-NLS-1$

	/** JVM executable. */
	protected static final String JAVA_BINARY = "java"; //$NON-NLS-1$

	/** EasyAnt4Eclipse libraries folder ID. */
	protected static final String EASYANT4ECLIPSE_LIB_FOLDER = "lib"; //$NON-NLS-1$

	/** Additional argument prefix. */
	protected static final String ADDITIONAl_ARGUMENT_PREFIX = "-D"; //$NON-NLS-1$
	/** Key/value argument separator. */
	protected static final String KEY_VALUE_ARGUMENT_SEPARATOR = "="; //$NON-NLS-1$

	/** JVM classpath option. */
	protected static final String JVM_OPTION_CLASSPATH = "-cp"; //$NON-NLS-1$

	/** EasyAnt configuration file option. */
	protected static final String EASYANT_OPTION_CONFIG_FILE = "-configfile"; //$NON-NLS-1$
	/** EasyAnt verbose option. */
	protected static final String EASYANT_OPTION_VERBOSE = "-v"; //$NON-NLS-1$
	/** EasyAnt debug option. */
	protected static final String EASYANT_OPTION_DEBUG = "-d"; //$NON-NLS-1$
	/** EasyAnt show memory details option. */
	protected static final String EASYANT_OPTION_SHOW_MEMORY_DETAILS = "-showMemoryDetails"; //$NON-NLS-1$

	/** EasyAnt skip version check for IvyDE. */
	protected static final String EASYANT_ADD_OPTION_SKIP_COREREVISION_CHECKER = "skip.corerevision.checker"; //$NON-NLS-1$
	/** EasyAnt user Ivy settings. */
	protected static final String EASYANT_ADD_OPTION_USER_EASYANT_IVYSETTINGS_FILE = "user.easyant.ivysettings.file"; //$NON-NLS-1$
	/** Eclipse repository property suffix. */
	protected static final String REPOSITORY_PROPERTY_SUFFIX = ".repo.dir"; //$NON-NLS-1$
	/** User IvyDE Ivy settings option. */
	protected static final String USER_IVY_DE_IVYSETTINGS_FILE = "user.ivyDE.ivysettings.file"; //$NON-NLS-1$
	/** BraveTor Repository working dir for licenses. */
	protected static final String LICENSES_WORKING_DIR = "licenses.working.dir"; //$NON-NLS-1$
	/** EasyAnt main class. */
	protected static final String ORG_APACHE_EASYANT_CORE_EASY_ANT_MAIN = "org.apache.easyant.core.EasyAntMain"; //$NON-NLS-1$

	/** IvyDE option: use cache first during resolve */
	protected static final String BRAVETOR_IVY_CHAINRESOLVER_CACHE_FIRST = "bravetor.ivy.chainresolver.cache.first"; //$NON-NLS-1$

	/** IvyDE option: the property name of the BraveTor build-types repository directory. */
	protected static final String BRAVETOR_BUILDTYPES_REPO_DIR = "bravetor-build-repository.repo.dir"; //$NON-NLS-1$

	/**
	 * The container.
	 */
	protected final IContainer container;

	/**
	 * The monitor.
	 */
	protected final IProgressMonitor monitor;

	/** User set of classpath entries. */
	protected final Set<String> classpathEntries;

	/** EasyAnt arguments. */
	protected final List<String> easyantArguments;

	/** EasyAnt targets. */
	protected final List<String> targets;

	/** Ant arguments. */
	protected final List<String> vmArguments;

	/** java binary path. */
	protected String javaBinary;

	private boolean verbose;

	protected class ProcessBuilderLogReader implements Runnable {

		private final BufferedReader reader;
		private final IProject project;

		public ProcessBuilderLogReader(InputStream input, IProject project) {
			this.project = project;
			this.reader = new BufferedReader(new InputStreamReader(input));
		}

		@Override
		public void run() {
			EasyAnt4EclipseConsoleHelper.showConsole(project);
			try (BufferedReader in = this.reader) {
				String line;
				// wait until we encounter a EOF
				while ((line = in.readLine()) != null) {
					EasyAnt4EclipseConsoleHelper.println(project, line);
				}
			} catch (IOException e) {
				final String errorMessage = String.format("Cannot read build output for project '%s'.", project.getName());
				EasyAnt4EclipseConsoleHelper.logError(project, errorMessage);
				EasyAnt4EclipseActivator.logError(errorMessage, e);
			}
		}

	}

	/**
	 * Instantiate a EasyAntRunner with classpath.
	 *
	 * @param container the project we want to run easyant on
	 * @param monitor   used for cancellation
	 */
	public AbstractEasyAntRunner(final IContainer container, final IProgressMonitor monitor) throws CoreException {
		this.container = container;
		this.monitor = monitor == null ? new NullProgressMonitor() : monitor;

		this.javaBinary = getJavaBinaryPath();
		this.classpathEntries = new HashSet<>();
		this.vmArguments = new ArrayList<>();
		this.targets = new ArrayList<>();
		this.easyantArguments = new ArrayList<>();
		this.verbose = false;

		addEasyAnt4EclipseLibrariesToClasspath();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("synthetic-access")
	public void run() {
		try {

			// An empty set of entries yields an empty string, which is still passed after -cp.
			final String effectiveClasspath = getEffectiveClasspath();
			final String easyAntConfPath = EasyAnt4EclipseConfiguration.getEasyAntConfFile().getAbsolutePath();

			// ordered build:

			// java classpath
			this.addArgument(effectiveClasspath, 0);
			// Each insert goes to index 0 and so lands ahead of the earlier one, making the final
			// order java binary, -cp, classpath.
			this.addArgument(JVM_OPTION_CLASSPATH, 0);

			// java binary
			this.addArgument(this.javaBinary, 0);

			// JVM key/value arguments
			this.addDefaultKeyValueVMArguments();
			this.addCustomKeyValueVMArguments();

			// add EasyAnt argument
			this.addArgument(ORG_APACHE_EASYANT_CORE_EASY_ANT_MAIN);
			// The config file and verbose flags go into easyantArguments after any set by
			// subclasses, so they follow those in the command line.
			this.addEasyAntArgument(EASYANT_OPTION_CONFIG_FILE);
			this.addEasyAntArgument(easyAntConfPath);
			if (this.verbose) {
				this.addEasyAntArgument(EASYANT_OPTION_VERBOSE);
				this.addEasyAntArgument(EASYANT_OPTION_DEBUG);
			}

			// EasyAnt arguments
			for (final String eaArgument : this.easyantArguments) {
				// addArgument drops any value already present, so a second "-f" or a target equal
				// to an earlier token is silently omitted.
				this.addArgument(eaArgument);
			}

			// EasyAnt targets
			for (final String target : this.targets) {
				this.addArgument(target);
			}

			// create an EasyAnt process
			final ProcessBuilder builder = new ProcessBuilder(this.vmArguments);
			builder.directory(getBaseDir());

			// run the process
			final Process process = builder.start();

			// Both streams are drained on their own threads so the child cannot block on a full
			// pipe; the project console is cleared once, before both readers write to it.
			final ProcessBuilderLogReader logErrReader = new ProcessBuilderLogReader(process.getErrorStream(),
					this.container.getProject());
			final ProcessBuilderLogReader logOutReader = new ProcessBuilderLogReader(process.getInputStream(),
					this.container.getProject());

			EasyAnt4EclipseConsoleHelper.clear(this.container.getProject());
			new Thread(logErrReader).start();
			new Thread(logOutReader).start();

			// cancel process if 'monitor' is cancelled
			Thread cancelWatcher = new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 100 ms; run() waits on the process, not on this thread, and
					// interrupts it once the process ends so the loop exits.
					while (true) {
						if (AbstractEasyAntRunner.this.monitor.isCanceled()) {
							process.destroy();
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							break;
						}
					}
				}

			});
			cancelWatcher.start();

			// wait for the build to finish and the cancel watcher to stop
			process.waitFor();
			if (cancelWatcher.isAlive()) {
				cancelWatcher.interrupt();
			}

		} catch (FileSystemNotFoundException e) {
			final String errorMessage = String.format("Cannot run EasyAnt on project '%s': invalid Ivy settings file path. ", //$NON-NLS-1$
					this.container.getName());
			EasyAnt4EclipseConsoleHelper.logError(this.container.getProject(), errorMessage);
			EasyAnt4EclipseActivator.logError(errorMessage, e);
		} catch (Throwable e) {
			final String errorMessage = String.format("Cannot run EasyAnt on project '%s'.", this.container.getName());
			EasyAnt4EclipseConsoleHelper.logError(this.container.getProject(), errorMessage);
			EasyAnt4EclipseActivator.logError(errorMessage, e);
		}
	}

	protected abstract File getBaseDir();

	protected abstract void addCustomKeyValueVMArguments() throws CoreException;

	/**
	 * Sets the java binary path.
	 *
	 * @param path the java binary path
	 */
	public void setJavaBinaryPath(final String path) {
		this.javaBinary = path;
	}

	/**
	 * Add a classpath entry.
	 *
	 * @param entry the entry
	 */
	public void addClasspathEntry(final String entry) {
		this.classpathEntries.add(entry);
	}

	/**
	 * Set the EasyAnt process as verbose.
	 *
	 * @param yes true if we want verbose
	 */
	public void setVerbose(boolean yes) {
		this.verbose = yes;
	}

	/**
	 * Get the memento of all the classpath entries added to the project.
	 * <p>
	 * Output look like:
	 *
	 * <pre>
	 * [classpathEntry0]:[classpathEntry1]:...:[classpathEntryN]
	 * </pre>
	 *
	 * @return the classpath entries, or an empty string if none
	 */
	private String getEffectiveClasspath() {
		final StringBuilder classpathBuilder = new StringBuilder();

		// The separator is added after every entry except the last, e.g. {a.jar, b.jar} gives
		// "a.jar:b.jar" on Unix and "a.jar;b.jar" on Windows.
		int count = this.classpathEntries.size();
		int i = 0;

		// A HashSet has no defined order, so entry order on the classpath can vary between runs;
		// duplicates are collapsed.
		for (final String entry : this.classpathEntries) {
			classpathBuilder.append(entry);
			if (i != (count - 1)) {
				classpathBuilder.append(File.pathSeparatorChar);
			}
			i++;
		}

		return classpathBuilder.toString();
	}

	/**
	 * Get the java binary based on the java home. Try to resolve using in order:
	 *
	 * <pre>
	 * [java_home]/bin/java
	 * [java_home]/bin/java.exe
	 * [java_home]/jre/bin/java
	 * [java_home]/jre/bin/java.exe
	 * </pre>
	 *
	 * @return the java binary
	 * @throws CoreException cannot find java binary at expected location
	 */
	protected String getJavaBinaryPath() throws CoreException {
		final String javaHome = getJavaHome();
		// Each candidate is tried only if the previous one is not a regular file, so a JDK bin
		// launcher wins over the one in its nested jre.
		Path javaExecutable = Paths.get(javaHome, BIN, JAVA_BINARY);
		if (!Files.isRegularFile(javaExecutable)) {
			javaExecutable = Paths.get(javaHome, BIN, JAVA_BINARY + EXE);
		}
		if (!Files.isRegularFile(javaExecutable)) {
			javaExecutable = Paths.get(javaHome, JRE, BIN, JAVA_BINARY);
		}
		if (!Files.isRegularFile(javaExecutable)) {
			javaExecutable = Paths.get(javaHome, JRE, BIN, JAVA_BINARY + EXE);
		}
		if (!Files.isRegularFile(javaExecutable)) {
			throw new CoreException(new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", //$NON-NLS-1$
					MessageFormat.format("Cannot find java executable in {0}", javaHome))); //$NON-NLS-1$
		}
		return javaExecutable.toAbsolutePath().toString();
	}

	/**
	 * Add a property to the BraveTor build-types offline repository directory.
	 */
	protected void addBraveTorBuildTypesRepoDirArguments() {
		try {
			Path buildTypeSettingsFile = EasyAnt4EclipseOfflineRepoActivator.getDefaultOfflineRepositorySettingsFile();
			// No settings file means no property is added; an IOException is only logged, leaving
			// the build to run without it.
			if (buildTypeSettingsFile != null) {
				addKeyValueArgument(BRAVETOR_BUILDTYPES_REPO_DIR, buildTypeSettingsFile.getParent().toString());
			}
		} catch (IOException e) {
			EasyAnt4EclipseActivator.logError(e.getMessage(), e);
		}
	}

	/**
	 * Add a target.
	 *
	 * @param target the target
	 */
	protected void addTarget(String target) {
		this.targets.add(target);
	}

	/**
	 * Add an EasyAnt argument.
	 *
	 * @param arg the argument
	 */
	protected void addEasyAntArgument(String arg) {
		this.easyantArguments.add(arg);
	}

	/**
	 * Add an argument.
	 *
	 * @param arg the argument
	 */
	protected void addArgument(String arg) {
		// Arguments are matched by exact string, so a duplicate is skipped but two values for the
		// same key are both kept.
		int indexOf = this.vmArguments.indexOf(arg);
		// add only if not already present
		if (indexOf == -1) {
			this.vmArguments.add(arg);
		}
	}

	/**
	 * Add an argument.
	 *
	 * @param arg   the argument
	 * @param index insertion point
	 */
	protected void addArgument(String arg, int index) {
		int indexOf = this.vmArguments.indexOf(arg);
		// add only if not already present
		if (indexOf == -1) {
			this.vmArguments.add(index, arg);
		}
	}

	/**
	 * Add a key/value argument.
	 *
	 * @param key   the key
	 * @param value the value
	 */
	protected void addKeyValueArgument(String key, String value) {
		String argToAdd = new StringBuilder(ADDITIONAl_ARGUMENT_PREFIX).append(key)
				.append(KEY_VALUE_ARGUMENT_SEPARATOR).append(value).toString();
		// The search covers the full "-Dkey=value" text, so only an identical pair is found; a new
		// value for an existing key is appended, not replaced.
		int indexOf = this.vmArguments.indexOf(argToAdd);

		if (indexOf == -1) {
			// does not exist
			this.addArgument(argToAdd);
		} else {
			// already exits
			this.updateArgument(argToAdd, indexOf);
		}
	}

	/**
	 * Replace the argument at the given index.
	 *
	 * @param arg   the new argument
	 * @param index the argument index
	 */
	private void updateArgument(String arg, int index) {
		this.vmArguments.set(index, arg);
	}

	/**
	 * Add default key/value pairs arguments.
	 *
	 * @throws CoreException
	 */
	private void addDefaultKeyValueVMArguments() throws CoreException {
		// Called from run() after the JVM path and classpath are inserted, so these -D entries
		// follow them and precede the main class.
		final String easyAntIvySettingsPath = EasyAnt4EclipsePreferencePage.getEasyAntIvySettingsPreference()
				.getAbsolutePath();

		// add skip version validation option
		addKeyValueArgument(EASYANT_ADD_OPTION_SKIP_COREREVISION_CHECKER, "true"); //$NON-NLS-1$
		// user EasyAnt Ivysettings file
		addKeyValueArgument(EASYANT_ADD_OPTION_USER_EASYANT_IVYSETTINGS_FILE, easyAntIvySettingsPath);
		// user IVYDE Ivysettings file
		addKeyValueArgument(USER_IVY_DE_IVYSETTINGS_FILE, IvyDEPreferenceStoreReader.getIvySettingPath());
		// use cache first during resolve option
		addKeyValueArgument(BRAVETOR_IVY_CHAINRESOLVER_CACHE_FIRST,
				Boolean.toString(Boolean.getBoolean(BRAVETOR_IVY_CHAINRESOLVER_CACHE_FIRST)));

		// add all BraveTor repositories working dir
		final Map<String, String> repositories = EasyAnt4EclipseOfflineRepoInstaller.getRepositories();
		for (Map.Entry<String, String> repository : repositories.entrySet()) {
			addKeyValueArgument(repository.getKey() + REPOSITORY_PROPERTY_SUFFIX, repository.getValue());
		}

		// add IvyDE global properties
		Map<String, String> ivyProperties = IvyDEPreferenceStoreReader.getIvyProperties();
		for (String property : ivyProperties.keySet()) {
			addKeyValueArgument(property, ivyProperties.get(property));
		}

		// Ant global properties
		addAntPropertiesToArguments();

		addBraveTorLicensesWorkingDirToArguments();

	}

	/**
	 * Add all the libraries into the lib folder of EasyAnt4Eclipse.
	 *
	 * @throws CoreException
	 */
	private void addEasyAnt4EclipseLibrariesToClasspath() throws CoreException {
		try {
			final Bundle e4eBundle = EasyAnt4EclipseActivator.getDefault().getBundle();
			// toFileURL gives a real file path so the jars can go on an external process
			// classpath.
			final File e4eLibFolder = new File(FileLocator.toFileURL(e4eBundle.getEntry(EASYANT4ECLIPSE_LIB_FOLDER))
					.getPath());

			// Only plain files are added; subfolders of lib are not searched.
			for (File lib : e4eLibFolder.listFiles()) {
				if (lib.isFile()) {
					addClasspathEntry(lib.getAbsolutePath());
				}
			}

		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", //$NON-NLS-1$
					"Unable to find EasyAnt4Eclipse libraries folder.")); //$NON-NLS-1$
		}
	}

	private void addAntPropertiesToArguments() {
		final AntCorePreferences antPreferences = AntCorePlugin.getPlugin().getPreferences();
		final List<Property> properties = antPreferences.getProperties();
		for (final Property p : properties) {
			try {
				// getValue(true) resolves variables in the value; a failure for one property is
				// logged and the rest are still added.
				addKeyValueArgument(p.getName(), p.getValue(true));
			} catch (Throwable error) {
				EasyAnt4EclipseActivator.logWarn(MessageFormat.format("Unable to add property {0} to ant runtime", //$NON-NLS-1$
						p.getName()), error);
			}
		}
	}

	private void addBraveTorLicensesWorkingDirToArguments() {
		// Force the license working directory to the one of the current architecture
		BraveTorArchitecture<?> architecture = BraveTorArchitecture.getArchitecture();
		// With no architecture or no root, the license working dir property is left out.
		if (architecture == null) {
			return;
		}
		File bravetorRepositoryDir = architecture.getRoot();
		if (bravetorRepositoryDir == null) {
			return;
		}
		File licenseWorkingDir = new File(bravetorRepositoryDir, "1.6/data/keystore"); //$NON-NLS-1$
		addKeyValueArgument(LICENSES_WORKING_DIR, licenseWorkingDir.getAbsolutePath());
	}

	private String getJavaHome() throws CoreException {
		IVMInstall runtimeJRE = EasyAnt4EclipsePreferencePage.getRuntimeJREPreference();
		// A missing runtime JRE preference stops construction, since getJavaBinaryPath runs in the
		// constructor.
		if (runtimeJRE == null) {
			// No installed Java runtime
			String errorMessage = "There is no installed runtime environment. Please install at least one runtime JRE and select it in EasyAnt4Eclipse preferences."; //$NON-NLS-1$
			Status errorStatus = new Status(IStatus.ERROR, "com.fenreren.eclipse.plugin.easyant4e", errorMessage); //$NON-NLS-1$
			throw new CoreException(errorStatus);
		}
		return runtimeJRE.getInstallLocation().getAbsolutePath();
	}
}
