/*
 * Contract with two methods, each taking XML as a String together with node and attribute names
 * and a new value, and returning a String.
 */
package com.zallero.requester.util;

public interface IXmlModificationService {
	
	String updateAttributeValue(String xml, String nodeName, String attributeName, String nodeNum, String newValue);
	
	String updateAttributeValueForNodesHavingAnotherAttributeValue(String xml, String nodeName, String attributeName, String newValue, String dependedOnAttributeName, String dependedOnAttributeValue);	

}
