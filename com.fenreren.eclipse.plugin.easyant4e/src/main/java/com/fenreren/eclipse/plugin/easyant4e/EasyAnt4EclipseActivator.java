/*
 * Plug-in activator that keeps the running instance in a static field between start and stop, and
 * registers the plug-in's icons in the image registry under fixed string keys. It also offers
 * static helpers that wrap messages in Status objects tagged with the plug-in ID and write them to
 * the plug-in log. Every logging helper goes through getDefault, so logging works only while the
 * plug-in is started.
 */
package com.fenreren.eclipse.plugin.easyant4e;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The controlling plug-in instance.
 */
public class EasyAnt4EclipseActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.fenreren.eclipse.plugin.easyant4e"; //$NON-NLS-1$

	// The shared instance
	private static EasyAnt4EclipseActivator plugin;

	/**
	 * The constructor
	 */
	public EasyAnt4EclipseActivator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after super.start returns, so getDefault never exposes a
		// plug-in whose startup threw.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so static callers get null rather than a stopping instance;
		// from then on the log helpers cannot be used.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Define the images loaded by this plugin.
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {
		// AbstractUIPlugin calls this when the registry is first created. Each block finds an icon
		// inside this bundle and stores its descriptor under the key that other code passes to the
		// registry.
		Bundle bundle = getBundle();
		IPath path = new Path("/icons/build.gif");
		URL url = FileLocator.find(bundle, path, null);
		ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
		reg.put("build_icon", descriptor);

		path = new Path("/icons/console.gif");
		url = FileLocator.find(bundle, path, null);
		descriptor = ImageDescriptor.createFromURL(url);
		reg.put("console_icon", descriptor);

		path = new Path("/icons/nature.gif");
		url = FileLocator.find(bundle, path, null);
		descriptor = ImageDescriptor.createFromURL(url);
		reg.put("nature_icon", descriptor);

		path = new Path("/icons/easyant_logo_small.png");
		url = FileLocator.find(bundle, path, null);
		descriptor = ImageDescriptor.createFromURL(url);
		reg.put("easyant_logo_small", descriptor);

		path = new Path("/icons/newmod_wizban.png");
		url = FileLocator.find(bundle, path, null);
		descriptor = ImageDescriptor.createFromURL(url);
		reg.put("newmod_wizban", descriptor);

		path = new Path("/icons/newlib_wizban.png");
		url = FileLocator.find(bundle, path, null);
		descriptor = ImageDescriptor.createFromURL(url);
		reg.put("newlib_wizban", descriptor);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static EasyAnt4EclipseActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Resolves the path through the plug-in ID rather than the shared instance, so unlike the
		// log helpers it does not depend on start having run.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static void log(IStatus status) {
		// Every other log helper ends here. Each one passes Status.OK as the status code and
		// carries the level in the severity argument.
		EasyAnt4EclipseActivator.getDefault().getLog().log(status);
	}
	
	public static void log(int severity, String message, Throwable throwable) {
		log(new Status(severity, PLUGIN_ID, Status.OK, message, throwable));
	}
	
	public static void logInfo(String message) {
		log(new Status(IStatus.INFO, PLUGIN_ID, Status.OK, message, null));
	}
	
	public static void logWarn(String message) {
		// A null throwable logs the message with no stack trace; logError(String) works the same
		// way.
		logWarn(message, null);
	}
	
	public static void logWarn(String message, Throwable throwable) {
		log(new Status(IStatus.WARNING, PLUGIN_ID, Status.OK, message, throwable));
	}
	
	public static void logError(String message) {
		logError(message, null);
	}
	
	public static void logError(String message, Throwable throwable) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, Status.OK, message, throwable));
	}
}
