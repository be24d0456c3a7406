/*
 * Stand-in for Apache IvyDE's settings setup, which no registry serves: an Ivy settings path and a
 * list of property files, both as the user wrote them.
 */
package org.apache.ivyde.eclipse.cp;

import java.util.ArrayList;
import java.util.List;

public class SettingsSetup {

	private String ivySettingsPath = "";

	private List<String> propertyFiles = new ArrayList<>();

	public String getRawIvySettingsPath() {
		return ivySettingsPath;
	}

	public void setIvySettingsPath(String ivySettingsPath) {
		this.ivySettingsPath = ivySettingsPath;
	}

	public List<String> getRawPropertyFiles() {
		return propertyFiles;
	}

	public void setPropertyFiles(List<String> propertyFiles) {
		this.propertyFiles = propertyFiles;
	}
}
