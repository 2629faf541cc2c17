package com.zallero.crowdcontrol.webharvest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Facts about the bot engine that the rest of the platform needs.
 */
public final class WebHarvestSubsystem {

	/**
	 * Plugins that read secrets through the old secure entry providers; the secrets vault plugin replaces them.
	 */
	private static final List<String> DEPRECATED_PLUGINS = Collections.unmodifiableList(Arrays.asList(
			"secure-entry", "secure-property"));

	private WebHarvestSubsystem() {
	}

	public static List<String> getDeprecatedPlugins() {
		// The list is unmodifiable; adding to it or removing from it throws
		// UnsupportedOperationException.
		return DEPRECATED_PLUGINS;
	}
}
