/*
 * Stand-in for Apache IvyDE's project retrieve setup, which no registry serves: it carries the
 * settings setup of one project.
 */
package org.apache.ivyde.internal.eclipse.retrieve;

import org.apache.ivyde.eclipse.cp.SettingsSetup;

public class StandaloneRetrieveSetup {

	private SettingsSetup settingsSetup = new SettingsSetup();

	public SettingsSetup getSettingsSetup() {
		return settingsSetup;
	}

	public void setSettingsSetup(SettingsSetup settingsSetup) {
		this.settingsSetup = settingsSetup;
	}
}
