// Stands in for the web-harvest scraper engine's class org.webharvest.definition.DefinitionResolver
// (the engine is served by no registry).
package org.webharvest.definition;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.webharvest.exception.ParserException;
import org.webharvest.runtime.processors.WebHarvestPlugin;

/**
 * Knows which configuration elements plugins process: those the engine ships with and those of
 * the plugin classes registered.
 */
public final class DefinitionResolver {

	/** Element names of the plugins that come with the engine. */
	private static final Set<String> BUILT_IN_PLUGIN_ELEMENTS = Collections.singleton("include-config");

	private static final Map<String, Class<?>> PLUGINS_BY_ELEMENT = new ConcurrentHashMap<>();

	private DefinitionResolver() {
	}

	public static boolean isPluginRegistered(Class<?> pluginClass) {
		return PLUGINS_BY_ELEMENT.containsValue(pluginClass);
	}

	/**
	 * Registers a plugin class under the element name its instance gives.
	 *
	 * @throws ParserException when the class is no plugin or can't be instantiated
	 */
	public static void registerPlugin(Class<?> pluginClass) {
		if (!WebHarvestPlugin.class.isAssignableFrom(pluginClass)) {
			throw new ParserException("Class " + pluginClass.getName() + " is not a web-harvest plugin");
		}
		try {
			String elementName = ((WebHarvestPlugin) pluginClass.newInstance()).getName();
			PLUGINS_BY_ELEMENT.put(elementName, pluginClass);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ParserException("Cannot instantiate plugin " + pluginClass.getName(), e);
		}
	}

	static IElementDef createElementDefinition(XmlNode node) {
		String name = node.getName();
		if (BUILT_IN_PLUGIN_ELEMENTS.contains(name) || PLUGINS_BY_ELEMENT.containsKey(name)) {
			return new WebHarvestPluginDef(node);
		}
		return new ElementDef(node);
	}
}
