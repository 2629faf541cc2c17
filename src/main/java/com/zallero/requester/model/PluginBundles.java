package com.zallero.requester.model;

import java.util.List;

/**
 * The plugin bundles found in the artifact repository.
 */
public class PluginBundles {

	/**
	 * Not initialised, so it stays null until set.
	 */
	private List<PluginBundle> pluginBundles;

	public List<PluginBundle> getPluginBundles() {
		return pluginBundles;
	}

	public void setPluginBundles(List<PluginBundle> pluginBundles) {
		this.pluginBundles = pluginBundles;
	}
}
