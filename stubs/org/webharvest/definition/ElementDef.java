// Stands in for the web-harvest scraper engine's element definitions (the engine is served by no
// registry).
package org.webharvest.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The definition of an element built into the engine, made from its XML node.
 */
public class ElementDef implements IElementDef {

	private final XmlNode node;

	private final IElementDef[] operationDefs;

	ElementDef(XmlNode node) {
		this.node = node;
		List<IElementDef> defs = new ArrayList<>();
		for (XmlNode child : node.getChildNodes()) {
			defs.add(DefinitionResolver.createElementDefinition(child));
		}
		this.operationDefs = defs.toArray(new IElementDef[defs.size()]);
	}

	public String getShortElementName() {
		return node.getName();
	}

	public Map<String, String> getAttributes() {
		return node.getAttributes();
	}

	@Override
	public IElementDef[] getOperationDefs() {
		return operationDefs.clone();
	}

	List<IElementDef> getOperationDefList() {
		return Collections.unmodifiableList(java.util.Arrays.asList(operationDefs));
	}
}
