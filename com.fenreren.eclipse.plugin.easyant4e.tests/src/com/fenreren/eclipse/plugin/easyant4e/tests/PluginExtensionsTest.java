/*
 * Creates every class named by the plug-in's extensions through the extension registry, the same
 * path the IDE takes. A class that has been moved or renamed without updating plugin.xml therefore
 * fails here instead of in use. create walks each configuration element tree depth first and
 * collects the class names. The test then checks their count and that the builder is registered.
 */
package com.fenreren.eclipse.plugin.easyant4e.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.builder.EasyAnt4EclipseBuilder;

public class PluginExtensionsTest {

	/** Every class that plugin.xml names is created through the extension registry, as the IDE does. */
	@Test
	public void everyRegisteredClassIsCreated() throws Exception {
		List<String> created = new ArrayList<>();
		for (IExtension extension : Platform.getExtensionRegistry().getExtensions(EasyAnt4EclipseActivator.PLUGIN_ID)) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				create(element, created);
			}
		}
		// 13 is the total number of class attributes across the plug-in's extensions. Adding or
		// removing one in plugin.xml means changing this number. On failure the collected names
		// are printed.
		assertEquals(13, created.size(), created.toString());
		// The builder is looked up under its id in the resources builders extension point.
		assertNotNull(Platform.getExtensionRegistry().getExtension("org.eclipse.core.resources.builders",
				EasyAnt4EclipseBuilder.BUILDER_ID));
	}

	private static void create(IConfigurationElement element, List<String> created) throws Exception {
		// Only elements that have a class attribute are created, but the children of every element
		// are still visited, since nested elements can name classes too.
		if (element.getAttribute("class") != null) {
			assertNotNull(element.createExecutableExtension("class"), element.getAttribute("class"));
			created.add(element.getAttribute("class"));
		}
		for (IConfigurationElement child : element.getChildren()) {
			create(child, created);
		}
	}
}
