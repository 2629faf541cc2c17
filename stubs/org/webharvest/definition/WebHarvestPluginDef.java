// Stands in for the web-harvest scraper engine's class org.webharvest.definition.WebHarvestPluginDef
// (the engine is served by no registry).
package org.webharvest.definition;

/**
 * The definition of an element that a plugin processes.
 */
public class WebHarvestPluginDef extends ElementDef {

	WebHarvestPluginDef(XmlNode node) {
		super(node);
	}
}
