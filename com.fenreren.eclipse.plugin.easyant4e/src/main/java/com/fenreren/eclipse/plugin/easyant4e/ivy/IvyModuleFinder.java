package com.fenreren.eclipse.plugin.easyant4e.ivy;

import com.fenreren.eclipse.plugin.easyant4e.ivyde.IvyDEPreferenceStoreReader;
import com.fenreren.eclipse.plugin.easyant4e.offlinerepo.EasyAnt4EclipseOfflineRepoInstaller;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ivy.core.search.SearchEngine;
import org.apache.ivy.core.settings.IvySettings;

/**
 * Search for modules in ivy repository.
 */
public class IvyModuleFinder {
	private static final String REPOSITORY_PROPERTY_SUFFIX = ".repo.dir";

	/** Disabled constructor. */
	private IvyModuleFinder() {
		super();
	}

	/**
	 * List all modules that belong to this organization in the current setting repository.
	 *
	 * @param organization
	 *            The organization name.
	 * @return A list of modules.
	 * @throws ParseException
	 * @throws IOException
	 */
	public static List<String> listModules(final String organization) throws ParseException, IOException {
		return listModules(IvyDEPreferenceStoreReader.getIvySettingFile(), organization);
	}

	/**
	 * List all modules that belong to this organization in the repositories of the given settings.
	 *
	 * @param ivySettings
	 *            The ivy settings file.
	 * @param organization
	 *            The organization name.
	 * @return A list of modules.
	 * @throws ParseException
	 * @throws IOException
	 */
	public static List<String> listModules(final File ivySettings, final String organization)
			throws ParseException, IOException {
		// Create a new Ivy Settings with Ivy properties.
		final IvySettings settings = new IvySettings();
		// Ivy properties must be registered before load() so the settings file can reference them
		// while it is parsed.
		settings.addAllVariables(IvyDEPreferenceStoreReader.getIvyProperties());

		// Add a directory variable for each repository.
		final Map<String, String> repositories = EasyAnt4EclipseOfflineRepoInstaller.getRepositories();
		for (final Map.Entry<String, String> repository : repositories.entrySet()) {
			// Each repository key becomes a variable such as "<key>.repo.dir" pointing to its
			// directory, which the settings file can use to locate that repository.
			settings.setVariable(repository.getKey() + REPOSITORY_PROPERTY_SUFFIX, repository.getValue());
		}

		// Load all ivy settings.
		settings.load(ivySettings);

		final List<String> modules = new ArrayList<>();
		final SearchEngine searcher = new SearchEngine(settings);
		// Searches every resolver of the loaded settings; an organization with no modules yields
		// an empty list rather than an error.
		final String[] entries = searcher.listModules(organization);
		for (int i = 0; i < entries.length; i++) {
			modules.add(entries[i]);
		}

		return modules;
	}
}
