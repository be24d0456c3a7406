package com.fenreren.eclipse.plugin.easyant4e.java;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Access to the Java runtimes installed in JDT.
 */
public class JavaRuntimeEnvironment {

	private JavaRuntimeEnvironment() {
	}

	/**
	 * @return the installed Java runtimes, of every type
	 */
	public static List<IVMInstall> getVMInstalls() {
		List<IVMInstall> vmInstalls = new ArrayList<>();
		// Runtimes are gathered type by type, so the list is grouped by install type. An empty
		// list means no runtime is configured.
		for (IVMInstallType type : JavaRuntime.getVMInstallTypes()) {
			for (IVMInstall vmInstall : type.getVMInstalls()) {
				vmInstalls.add(vmInstall);
			}
		}
		return vmInstalls;
	}

	/**
	 * @return the workspace default Java runtime, or null when there is none
	 */
	public static IVMInstall getDefaultVMInstall() {
		return JavaRuntime.getDefaultVMInstall();
	}

	/**
	 * @param vmId
	 *            the id of an installed Java runtime
	 * @return the installed Java runtime of that id, or null when there is none
	 */
	public static IVMInstall getVMInstallFromVMId(String vmId) {
		for (IVMInstall vmInstall : getVMInstalls()) {
			// The first match wins. A null vmId matches nothing and yields null.
			if (vmInstall.getId().equals(vmId)) {
				return vmInstall;
			}
		}
		return null;
	}
}
