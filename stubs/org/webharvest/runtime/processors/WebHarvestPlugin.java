// Stands in for the web-harvest scraper engine's class
// org.webharvest.runtime.processors.WebHarvestPlugin (the engine is served by no registry).
package org.webharvest.runtime.processors;

/**
 * The base of the plugins that add elements to scraper configurations. A plugin has a no-argument
 * constructor and names the element it processes.
 */
public abstract class WebHarvestPlugin {

	/**
	 * @return the name of the configuration element this plugin processes
	 */
	public abstract String getName();
}
