/*
 * Plain stand-in for the vendor workbench's architecture registry, which no registry serves. This
 * stand-in knows no installed architecture, so getArchitecture() answers null.
 */
package com.fenreren.bravetor.workbench.std.arch;

import java.io.File;

public abstract class BraveTorArchitecture<T> {

	/**
	 * @return the current architecture, or null when none is installed
	 */
	public static BraveTorArchitecture<?> getArchitecture() {
		return null;
	}

	/**
	 * @return the root folder of the architecture's repository
	 */
	public abstract File getRoot();
}
