/*
 * Stand-in for Apache IvyDE's preference store helper, which no registry serves: reads and writes
 * the global settings setup under the keys ivy_conf_path and propertyFiles (comma separated).
 */
package org.apache.ivyde.internal.eclipse.ui.preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.ivyde.eclipse.cp.SettingsSetup;
import org.eclipse.jface.preference.IPreferenceStore;

public class IvyDEPreferenceStoreHelper {

	private static final String IVY_CONF_PATH = "ivy_conf_path";

	private static final String PROPERTY_FILES = "propertyFiles";

	private final IPreferenceStore store;

	public IvyDEPreferenceStoreHelper(IPreferenceStore store) {
		this.store = store;
	}

	public SettingsSetup getSettingsSetup() {
		SettingsSetup setup = new SettingsSetup();
		setup.setIvySettingsPath(store.getString(IVY_CONF_PATH));
		List<String> files = new ArrayList<>();
		for (String file : store.getString(PROPERTY_FILES).split(",")) {
			if (!file.trim().isEmpty()) {
				files.add(file.trim());
			}
		}
		setup.setPropertyFiles(files);
		return setup;
	}

	public void setSettingsSetup(SettingsSetup setup) {
		store.setValue(IVY_CONF_PATH, setup.getRawIvySettingsPath());
		store.setValue(PROPERTY_FILES, String.join(",", setup.getRawPropertyFiles()));
	}
}
