// Stands in for the web-harvest scraper engine's class org.webharvest.definition.ScraperConfiguration
// (the engine is served by no registry).
package org.webharvest.definition;

import java.util.List;

import org.xml.sax.InputSource;

/**
 * A parsed scraper configuration: the definitions of the elements under its root element.
 */
public class ScraperConfiguration {

	private final List<IElementDef> operations;

	/**
	 * @throws org.webharvest.exception.ParserException when the source is not well-formed
	 */
	public ScraperConfiguration(InputSource source) {
		XmlNode root = XmlParser.parse(source);
		this.operations = new ElementDef(root).getOperationDefList();
	}

	public List<IElementDef> getOperations() {
		return operations;
	}
}
