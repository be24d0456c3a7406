package com.fenreren.eclipse.plugin.easyant4e.eclipse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The EasyAnt nature ({@link EasyAnt4EclipseNatureHelper#EASYANT_NATURE_ID}): it marks a project; adding or
 * removing it changes nothing else.
 */
public class EasyAntNature implements IProjectNature {

	private IProject project;

	@Override
	public void configure() {
		// nothing to set up
	}

	@Override
	public void deconfigure() {
		// nothing to take down
	}

	@Override
	public IProject getProject() {
		return project;
	}

	/**
	 * The platform calls this when it creates the nature. getProject returns whatever was last set
	 * here.
	 */
	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
