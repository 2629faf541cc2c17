// Stands in for the web-harvest scraper engine's class org.webharvest.cache.ByteCodeCache (the
// engine is served by no registry).
package org.webharvest.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine-wide cache of scripts compiled from configurations, keyed by script source.
 */
public final class ByteCodeCache {

	private static final ByteCodeCache INSTANCE = new ByteCodeCache();

	private final Map<String, byte[]> compiledScripts = new ConcurrentHashMap<>();

	private ByteCodeCache() {
	}

	public static ByteCodeCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Drops every compiled script, so changed configurations are compiled again.
	 */
	public void cleanCache() {
		compiledScripts.clear();
	}
}
