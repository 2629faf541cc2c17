package com.dorsadex.service.machine.bundle.jar;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.maven.model.Model;

/**
 * What a machine config bundle jar holds: its pom and its scraper configurations, keyed by entry
 * name (main configurations and the included ones apart).
 */
public class ConfigBundleJarContent {

	/**
	 * Null until set.
	 */
	private Model model;

	/**
	 * Kept in insertion order; putting an entry name again replaces the earlier content.
	 */
	private final Map<String, String> mainConfigs = new LinkedHashMap<>();

	private final Map<String, String> includeConfigs = new LinkedHashMap<>();

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Map<String, String> getMainConfigs() {
		return mainConfigs;
	}

	public Map<String, String> getIncludeConfigs() {
		return includeConfigs;
	}
}
