package com.fenreren.eclipse.plugin.easyant4e.wizard.action;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.wizard.nls.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.osgi.framework.Bundle;

/**
 * This class contains functions to export the build environment to be used with
 * the build in BraveTor Studio.
 * <p>
 * The build environment is stored in a folder containing the offline build
 * repository, the module repository settings and the MMM CLI.
 * </p>
 * <p>
 * The exported build kit has the following structure:
 * 
 * <pre>
 * target directory
 *  |--bravetor-build-repository
 *  |--bravetor-module-repository
 *     |--ivysettings.xml
 *  |--(content of the MMM CLI archive)
 *  |--release.properties (when the SDK version is known)
 * </pre>
 * 
 * </p>
 */
public class ExportBuildKitAction {

    /** Identifier of the bundle containing the repository offline */
    private static final String OFFLINE_REPO_PLUGIN_ID = "com.fenreren.eclipse.plugin.easyant4e.offlinerepo"; //$NON-NLS-1$

    /** Directory containing the offline repository and ivysettings */
    private static final String DIR_REPOSITORIES = "repositories"; //$NON-NLS-1$

    /** Name of the zip containing the offline repository */
    private static final String OFFLINE_REPO_ZIP = "bravetor-build-repository.zip"; //$NON-NLS-1$

    /** Name of the folder containing the build repository */
    private static final String BUILD_REPO_FOLDER = "bravetor-build-repository"; //$NON-NLS-1$

    /** Name of the folder containing the module repository */
    private static final String MODULE_REPO_FOLDER = "bravetor-module-repository"; //$NON-NLS-1$

    /** Name of the embedded folder containing libraries */
    private static final String DIR_LIB = "lib"; //$NON-NLS-1$

    /** Name of the embedded folder containing CLI scripts */
    private static final String DIR_CLI = "cli"; //$NON-NLS-1$
    
    /** Name of the zip containing the MMM CLI */
    private static final String MMM_CLI_ZIP = "mmm-cli.zip"; //$NON-NLS-1$

    /** The target directory to export the build environment */
    private final Path targetDirectory;

    /**
     * Creates a new Export Build Kit Action.
     * 
     * @param targetDirectory
     *            the folder to export the build environment
     */
    public ExportBuildKitAction(Path targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    /**
     * Executes this action.
     * 
     * @param progressMonitor
     *            the progress monitor
     * @throws ExportBuildKitException
     *             raise on error
     */
    public void run(IProgressMonitor progressMonitor) throws ExportBuildKitException {
        // The three steps below each claim 50 of the 100 ticks, so the total requested is 150;
        // SubMonitor scales child work, but the bar does not advance evenly.
        SubMonitor monitor = SubMonitor.convert(progressMonitor);

        monitor.beginTask(Messages.ExportBuildKitAction_ExportBuildKit, 100);
        try {
            // Get offline build repository of plug-in :
            // get the zipped build repository
            monitor.subTask(Messages.ExportBuildKitAction_ProcessingBuildTypeRepo);
            // Runs first so the build repository folder exists before the other parts land in the
            // same target directory.
            exportBuildTypesRepository(monitor.newChild(50));
            
            // Get module repository
            monitor.subTask(Messages.ExportBuildKitAction_ProcessingBuildTypeRepo);
            // Reuses the build type subtask label for the module repository step.
            exportModuleRepository(monitor.newChild(50));

            // Get CLI
            monitor.subTask(Messages.ExportBuildKitAction_ProcessingCLI);
            // Also writes release.properties when the SDK version can be read.
            exportCli(monitor.newChild(50));
        } finally {
            monitor.done();
        }
    }

    /**
     * Extracts the build types repository archive
     */
    private void exportBuildTypesRepository(IProgressMonitor progressMonitor) throws ExportBuildKitException {

        // Tick shares below add up to 100: 10, 10, 20, 50, 10.
        final SubMonitor monitor = SubMonitor.convert(progressMonitor, 100);
        try {
            monitor.beginTask(Messages.ExportBuildKitAction_ExportBuildTypeRepo, 100);

            // get bundle
            monitor.subTask(Messages.ExportBuildKitAction_LocatingOfflineRepoBundle);
            // The offline repository ships in a separate bundle; without it installed there is
            // nothing to export.
            final Bundle bundle = Platform.getBundle(OFFLINE_REPO_PLUGIN_ID);
            if (bundle == null) {
                throw new ExportBuildKitException(Messages.ExportBuildKitAction_ErrorMissingOfflineRepoBundle);
            }

            monitor.worked(10);
            
            // get offline repository zipped file
            monitor.subTask(Messages.ExportBuildKitAction_LocatingOfflineRepoZip);
            final URL repoUrl = bundle.getEntry(DIR_REPOSITORIES + '/' + OFFLINE_REPO_ZIP);
            if (repoUrl == null) {
                throw new ExportBuildKitException(Messages.ExportBuildKitAction_ErrorMissingOfflineRepoZip);
            }

            monitor.worked(10);

            // copy the zipped archive into the target directory
            monitor.subTask(MessageFormat.format(Messages.ExportBuildKitAction_Unpacking, OFFLINE_REPO_ZIP));
            final Path buildRepositoryArchive = mkdir(this.targetDirectory).resolve(OFFLINE_REPO_ZIP);
            try (InputStream stream = repoUrl.openStream()) {
                // Files.copy without options fails if the archive already exists in the target, so
                // exporting twice into the same directory raises an error.
                Files.copy(stream, buildRepositoryArchive);
            } catch (IOException ex) {
                throw new ExportBuildKitException(ex.getMessage(), ex);
            }

            monitor.worked(20);

            final Path buildRepositoryFolder = this.targetDirectory.resolve(BUILD_REPO_FOLDER);
            mkdir(buildRepositoryFolder);
            // The zip is copied to disk first because ZipFile needs a file rather than a bundle
            // stream.
            unzip(this.targetDirectory.resolve(OFFLINE_REPO_ZIP), buildRepositoryFolder);

            monitor.worked(50);
            
            // The temporary copy is removed only after a successful unzip; on failure it stays in
            // the target directory.
            Files.delete(buildRepositoryArchive);

            monitor.worked(10);
        } catch (IOException e) {
            throw new ExportBuildKitException("Error while extracting the Build repository archive", e);
        } finally {
            monitor.done();
        }
    }
    
    /**
     * Extracts the module repository settings
     */
    private void exportModuleRepository(IProgressMonitor progressMonitor) throws ExportBuildKitException {

        final SubMonitor monitor = SubMonitor.convert(progressMonitor, 100);
        try {
            monitor.beginTask(Messages.ExportBuildKitAction_ExportBuildTypeRepo, 100);

            // get bundle
            monitor.subTask(Messages.ExportBuildKitAction_LocatingOfflineRepoBundle);
            // Unlike the build repository, the module settings come from this plug-in's own
            // bundle.
            final Bundle bundle = EasyAnt4EclipseActivator.getDefault().getBundle();

            monitor.worked(10);
            
            // get a folder where to copy the ivysettings of the modules
            final Path moduleRepoFolder = this.targetDirectory.resolve(MODULE_REPO_FOLDER);
            mkdir(moduleRepoFolder);

            monitor.worked(20);
            
            // get module repository ivysettings file
            monitor.subTask(Messages.ExportBuildKitAction_LocatingOfflineRepoZip);
            final URL moduleRepoSettingsUrl = bundle.getEntry(DIR_REPOSITORIES + '/'+ "module-ivysettings.xml");
            if (moduleRepoSettingsUrl == null) {
                throw new ExportBuildKitException(Messages.ExportBuildKitAction_ErrorMissingModuleRepoSettingsFile);
            }

            monitor.worked(30);

            // Renamed on copy so the module repository folder holds a standard ivysettings.xml.
            final Path moduleRepoSettingsFile = moduleRepoFolder.resolve("ivysettings.xml");
            try (InputStream stream = moduleRepoSettingsUrl.openStream()) {
                Files.copy(stream, moduleRepoSettingsFile);
            }

            monitor.worked(40);

        } catch (IOException e) {
            throw new ExportBuildKitException("Error while preparing the Module repository folder", e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Copies dependencies and scripts in the build environment folder.
     */
    private void exportCli(IProgressMonitor progressMonitor) throws ExportBuildKitException {
        final SubMonitor subMonitor = SubMonitor.convert(progressMonitor, 100);
        try {
            subMonitor.beginTask(Messages.ExportBuildKitAction_ExportCli, 100);

            // get cli resources
          final Bundle bundle = EasyAnt4EclipseActivator.getDefault().getBundle();

            // Searches the cli folder recursively; exactly one archive is accepted, since zero or
            // several make the source ambiguous.
            Enumeration<URL> entries = bundle.findEntries(DIR_CLI,MMM_CLI_ZIP, true);
            if (entries == null || !entries.hasMoreElements()) {
              throw new ExportBuildKitException("Cannot find MMM CLI archive"); //$NON-NLS-1$
            }
            URL mmmArchiveEntry = entries.nextElement();
            if (entries.hasMoreElements()) {
              throw new ExportBuildKitException("Multiple MMM CLI archives found"); //$NON-NLS-1$
            }

            // Ensures the target exists even if earlier steps did not create it.
            Path targetDir = mkdir(this.targetDirectory);

            // Path of the temporary archive copy
            Path mmmArchiveEntryPath = Paths.get(targetDir.toString(),MMM_CLI_ZIP);

            // Copy the mmm cli zip to the target directory as tmp zip
            try (InputStream stream = mmmArchiveEntry.openStream()) {
              Files.copy(stream, mmmArchiveEntryPath);
            }

            subMonitor.worked(30);

            // Unzip
            unzip(mmmArchiveEntryPath, this.targetDirectory);

            // Make the mmm script executable
          File mmmScript = this.targetDirectory.resolve("bin/mmm").toFile(); //$NON-NLS-1$
            // Zip extraction does not keep file permissions, so the launcher script is marked
            // executable again; a missing bin/mmm is skipped silently.
            if (mmmScript.isFile()) {
              mmmScript.setExecutable(true);
            }

            subMonitor.worked(50);

            // Remove temporary archive
            Files.delete(mmmArchiveEntryPath);

            subMonitor.worked(10);

            // Add release info
            String releaseVersion = getSDKVersion();
            // With no known version the release file is simply not written.
            if( releaseVersion != null) {
              StringBuilder releaseFileContent = new StringBuilder("sdk.version="); //$NON-NLS-1$
              releaseFileContent.append(releaseVersion);
              Files.write(targetDir.resolve("release.properties"), //$NON-NLS-1$
                  releaseFileContent.toString().getBytes(StandardCharsets.UTF_8));
            }

            subMonitor.worked(10);

        } catch (IOException e) {
          throw new ExportBuildKitException("Error while extracting MMM CLI archive", e);
        } finally {
            subMonitor.done();
        }
    }
    
    /**
     * Reads the installed SDK feature version from the p2 profile, falling back to the Studio
     * feature; any failure or missing piece yields null rather than aborting the export.
     */
    private String getSDKVersion() {
      try {
    
        ProvisioningUI provisioningUI = ProvisioningUI.getDefaultUI();
        if(  provisioningUI == null ) {
          return null;
        }
        String profileId = provisioningUI.getProfileId();
    
        ProvisioningSession provisioningSession = provisioningUI.getSession();
        if( provisioningSession == null ) {
          return null;
        }
        
        IProfileRegistry profileRegistry = 
            (IProfileRegistry)provisioningSession.getProvisioningAgent().getService(IProfileRegistry.SERVICE_NAME);
        IProfile profile = profileRegistry.getProfile(profileId);
        if( profile == null ) {
          return null;
        }
        
        // try to get version of some plugins
        String feature="com.fenreren.bravetor.sdk.feature.feature.group"; //$NON-NLS-1$
        String version = getPluginVersion(feature, profile);
        if( version == null ) {
          feature="com.fenreren.bravetor.studio.feature.feature.group"; //$NON-NLS-1$
          version =  getPluginVersion(feature, profile);
        }
        return version;
      
      } catch (Exception e) {
        return null;
      }
    }

  /**
   * Returns the version of the first installable unit matching the id, or null when none matches.
   */
  private String getPluginVersion(String id, IQueryable<IInstallableUnit> profile) {
    IQueryResult<IInstallableUnit> iqr = profile.query(QueryUtil.createIUQuery(id), null);
    if( iqr != null ) {
      Iterator<IInstallableUnit> ius = iqr.iterator();
      if( ius.hasNext() ) {
        IInstallableUnit iu = ius.next();
        Version v = iu.getVersion();
        if( v != null ) {
          return v.toString();
        }
      }
    }
    return null;
}

    private void unzip(final Path archivePath, final Path targetPath) throws IOException {
        // Entry names are decoded as UTF-8 and resolved against the target path, so nested
        // directories are created on demand.
        try (ZipFile zipFile = new ZipFile(archivePath.toFile(), ZipFile.OPEN_READ, StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path entryPath = targetPath.resolve(entry.getName());
                if (entry.isDirectory()) {
                    // if the entry is a directory, make the directory
                    Files.createDirectories(entryPath);
                } else {
                    // If the entry is a file, get its parent directory (as
                    // specified in the name)
                    Files.createDirectories(entryPath.getParent());
                    // Existing files with the same name are overwritten by FileOutputStream.
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        try (OutputStream out = new FileOutputStream(entryPath.toFile())) {
                            IOUtils.copy(in, out);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same path so callers can create and use the directory in one expression; an
     * existing directory is left as is.
     */
    private static Path mkdir(final Path path) throws ExportBuildKitException {
        try {
            if (!Files.isDirectory(path)) {
                Files.createDirectories(path);
            }
            return path;
        } catch (IOException ex) {
            throw new ExportBuildKitException(
                    MessageFormat.format(Messages.ExportBuildKitAction_ErrorCreatingDirectory, path), ex);
        }
    }
}
