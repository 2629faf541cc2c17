package com.zallero.crowdcontrol.webharvest.util;

import java.io.StringReader;

import org.webharvest.definition.ScraperConfiguration;
import org.xml.sax.InputSource;

/**
 * Helpers around bot (web-harvest) configurations.
 */
public final class WebHarvestUtil {

	private WebHarvestUtil() {
	}

	/**
	 * Parses a bot configuration given as XML text.
	 */
	public static ScraperConfiguration createScraperConfigurationFromContent(String content) {
		// A character stream is parsed as is, so any encoding declaration inside the XML is
		// ignored. Null content throws NullPointerException.
		return new ScraperConfiguration(new InputSource(new StringReader(content)));
	}
}
