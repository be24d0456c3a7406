/*
 * Plain stand-in for the vendor workbench's import-file extension interface, which no registry
 * serves: the host calls doImport with the file the user chose.
 */
package com.fenreren.bravetor.workbench.std.import_;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IImportFileAction {

	void doImport(File file, IProgressMonitor progressMonitor) throws InvocationTargetException;
}
