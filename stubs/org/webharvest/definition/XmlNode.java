// Stands in for the web-harvest scraper engine's class org.webharvest.definition.XmlNode (the
// engine is served by no registry).
package org.webharvest.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a parsed configuration: its name, its attributes and its content in document
 * order, child elements as XmlNode and text as String.
 */
public class XmlNode {

	private final String name;

	private final Map<String, String> attributes = new LinkedHashMap<>();

	private final List<Object> elementList = new ArrayList<>();

	XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	public List<Object> getElementList() {
		return Collections.unmodifiableList(elementList);
	}

	void addAttribute(String attributeName, String value) {
		attributes.put(attributeName, value);
	}

	void addElement(Object element) {
		elementList.add(element);
	}

	List<XmlNode> getChildNodes() {
		List<XmlNode> children = new ArrayList<>();
		for (Object element : elementList) {
			if (element instanceof XmlNode) {
				children.add((XmlNode) element);
			}
		}
		return children;
	}
}
