package com.fenreren.eclipse.plugin.easyant4e.eclipse;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Static helper class for EasyAnt4Eclipse Nature.
 */
@Deprecated
public class EasyAnt4EclipseNatureHelper {

	/**
	 * Private constructor to prevent instanciation.
	 */
	private EasyAnt4EclipseNatureHelper() {

	}

	/**
	 * The ID of EasyAnt Nature.
	 */
	public static final String EASYANT_NATURE_ID = "com.fenreren.eclipse.plugin.easyant4e.EasyAntNature"; //$NON-NLS-1$

	/**
	 * Check if the given project has the EasyAnt Nature.
	 * 
	 * @param project
	 *            the project
	 * @return <code>true</code>when project has the EasyAnt Nature, and
	 *         <code>false</code> otherwise or if it cannot be determined.
	 */
	public static boolean hasNature(IProject project) {
		try {
			return project.hasNature(EasyAnt4EclipseNatureHelper.EASYANT_NATURE_ID);
		} catch (CoreException e) {
			EasyAnt4EclipseActivator.logError("Unable to get the EasyAnt nature of the project " + project.getName(), e); //$NON-NLS-1$
		}
		// Any failure to query the nature is reported as false.
		return false;

	}

	/**
	 * adds easyant nature for an eclipse project
	 * 
	 * @param project
	 *            : the project object
	 * @throws CoreException
	 *             if the nature cannot be added to the project
	 */
	public static void addNature(IProject project) throws CoreException {
		if (!EasyAnt4EclipseNatureHelper.hasNature(project)) {
			try {
				IProjectDescription description = project.getDescription();
				String[] natures = description.getNatureIds();
				// A null nature array is handled as empty, giving a one-element array.
				String[] newNatures = new String[natures == null ? 1 : natures.length + 1];
				if (natures != null) {
					System.arraycopy(natures, 0, newNatures, 0, natures.length);
				}
				// The nature is appended after existing natures.
				newNatures[natures == null ? 0 : natures.length] = EasyAnt4EclipseNatureHelper.EASYANT_NATURE_ID;
				description.setNatureIds(newNatures);
				project.setDescription(description, null);
			} catch (CoreException e) {
                String errorMessage = String.format("Failed to add EasyAnt nature to '%s'.", project.getName()); //$NON-NLS-1$
                EasyAnt4EclipseActivator.logError(errorMessage, e);
                // Unlike the builder helper, failure is logged and also rethrown to the caller.
                throw new CoreException(new Status(IStatus.ERROR,
                        "com.fenreren.eclipse.plugin.easyant4e", //$NON-NLS-1$
                        Status.OK, errorMessage, e));
			}
			EasyAnt4EclipseActivator.logInfo("EasyAnt Nature added to " + project.getName()); //$NON-NLS-1$
		}
	}

	/**
	 * Removes EasyAnt nature from an eclipse project
	 * 
	 * @param project
	 *            : the project object
	 */
	public static void removeNature(IProject project) {
		if (EasyAnt4EclipseNatureHelper.hasNature(project)) {
			try {
				IProjectDescription description = project.getDescription();
				String[] natures = description.getNatureIds();
				// Sized for exactly one occurrence of the nature; relies on hasNature having
				// returned true above.
				String[] newNatures = new String[natures.length - 1];
				int indice = 0;
				for (String n : natures) {
					if (!EasyAnt4EclipseNatureHelper.EASYANT_NATURE_ID.equals(n)) {
						newNatures[indice] = n;
						indice++;
					}
				}
				description.setNatureIds(newNatures);
				project.setDescription(description, null);
			} catch (CoreException e) {
				EasyAnt4EclipseActivator.logError("Unable to remove EasyAnt nature to " + project.getName(), e); //$NON-NLS-1$
				return;
			}
			EasyAnt4EclipseActivator.logInfo("EasyAnt Nature removed from " + project.getName()); //$NON-NLS-1$
		}

	}
}
