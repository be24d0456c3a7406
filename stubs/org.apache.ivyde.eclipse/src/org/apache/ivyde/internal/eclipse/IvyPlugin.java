/*
 * Stand-in for Apache IvyDE's plug-in class, which no registry serves: it holds IvyDE's preference
 * store (a real store under IvyDE's bundle id) and the helper over its settings keys.
 */
package org.apache.ivyde.internal.eclipse;

import org.apache.ivyde.internal.eclipse.ui.preferences.IvyDEPreferenceStoreHelper;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class IvyPlugin extends AbstractUIPlugin {

	private static IvyPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static IvyPlugin getDefault() {
		return plugin;
	}

	public static IvyDEPreferenceStoreHelper getPreferenceStoreHelper() {
		return new IvyDEPreferenceStoreHelper(getDefault().getPreferenceStore());
	}
}
