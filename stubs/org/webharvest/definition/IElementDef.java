// Stands in for the web-harvest scraper engine's interface org.webharvest.definition.IElementDef
// (the engine is served by no registry).
package org.webharvest.definition;

/**
 * The definition of one processing element of a scraper configuration.
 */
public interface IElementDef {

	/**
	 * @return the definitions of the elements nested in this one, in document order
	 */
	IElementDef[] getOperationDefs();
}
