/*
 * Changes one attribute of selected XML elements in two ways. updateAttributeValue streams the
 * text with StAX to find character ranges of elements whose attribute equals oldValue, then
 * rewrites the value with a regex inside each range and copies the rest of the text verbatim.
 * updateAttributeValueForNodesHavingAnotherAttributeValue parses the text into a DOM, sets the
 * attribute on elements whose other attribute matches, and reserializes the whole tree through an
 * identity Transformer. Both turn failures into unchecked exceptions.
 */
package com.zallero.requester.util;

import com.google.common.base.Preconditions;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * updateAttributeValue edits only the matched attribute values in the
 * original text, so the document formatting such as line breaks and
 * indents is preserved.
 *
 */
@Service
public class XmlModificationService implements IXmlModificationService {

	@Override
	public String updateAttributeValue(String configContent, String tagName, String attributeName, String oldValue, String newValue) {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Stops the stream reader from resolving external entities while scanning.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			// Keys are range starts and values range ends, sorted ascending so the text can be
			// rebuilt left to right.
			SortedMap<Integer, Integer> tagBoundaries = findMatchedTagBoundaries(configContent, tagName, attributeName, oldValue, factory);
			// No match returns the same string; replaceAttributeValues needs at least one range
			// because it reads lastKey.
			if (tagBoundaries.isEmpty()) {
				return configContent;
			}
			String res = replaceAttributeValues(configContent, tagBoundaries, tagName, attributeName, oldValue, newValue);
			return res;
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to replace tag " + tagName + " attrbiute " + attributeName + " value", e);
		}
	}

	@Override
	public String updateAttributeValueForNodesHavingAnotherAttributeValue(String xmlDocument, String tagName, String updatedAttributeName, String newValue, String searchedAttributeName, String searchedAttributeValue) {
		// Returns the input unchanged, without parsing, when the raw text does not contain the
		// searched value anywhere.
		if (!xmlDocument.contains(searchedAttributeValue)) {
			return xmlDocument;
		}
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off and entity references are not
			// expanded before parsing.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlDocument)));

			modifyRequiredAttributes(doc, tagName, updatedAttributeName, newValue, searchedAttributeName, searchedAttributeValue);

			String res = generateModifiedXml(doc);
			return res;
		} catch (Exception ex) {
			throw new RuntimeException("Failed to parse XML", ex);
		}
	}

	private String generateModifiedXml(Document doc) throws Exception {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// A Transformer built without a stylesheet copies the tree as is, so the output is a fresh
		// serialization and spacing may differ from the input.
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		transformer.transform(source, result);
		String res = writer.toString();
		return res;
	}

	private void modifyRequiredAttributes(Document doc, String tagName, String updatedAttributeName, String newValue, String searchedAttributeName, String searchedAttributeValue) {
		// Matches elements at every depth in document order; the builder factory is not namespace
		// aware, so tagName is compared with the name as written, prefix included.
		NodeList tags = doc.getElementsByTagName(tagName);
		for (int i = 0; i < tags.getLength(); i++) {
			Node node = tags.item(i);
			NamedNodeMap attrs = node.getAttributes();
			Node searchedAttr = attrs.getNamedItem(searchedAttributeName);
			if (searchedAttr != null && searchedAttr.getNodeValue().equals(searchedAttributeValue)) {
				Node updatedAttr = attrs.getNamedItem(updatedAttributeName);
				// An element lacking the updated attribute is left alone; no attribute is ever
				// added.
				if (updatedAttr != null) {
					updatedAttr.setNodeValue(newValue);
				}
			}
		}
	}

	private String replaceAttributeValues(String configContent, SortedMap<Integer, Integer> tagBoundaries, String tagName, String attributeName, String oldValue, String newValue) {
			StringBuilder sb = new StringBuilder();
			int prev = 0;
			// Group 1 keeps the attribute name, the equals sign with any spaces and the opening
			// quote, group 3 the closing quote, so only the value in group 2 changes; either quote
			// character is accepted.
			Pattern p = Pattern.compile("(" + Pattern.quote(attributeName) + "\\s*=\\s*[\"'])(" + Pattern.quote(oldValue) + ")([\"'])");
			for (Map.Entry<Integer, Integer> boundary : tagBoundaries.entrySet()) {
				int begin = boundary.getKey();
				int end = boundary.getValue();
				// Copies the untouched text between the previous range and this one; prev then
				// moves to this range's end. Example: ranges 10→25 and 40→60 copy 0–10, edit
				// 10–25, copy 25–40, edit 40–60, then append from 60 to the end.
				sb.append(configContent.substring(prev, begin));
				String modifiedPart = configContent.substring(begin, end);
				Matcher m = p.matcher(modifiedPart);
				// Each range must contain the attribute text; only its first occurrence is
				// replaced, and quoteReplacement keeps $ and \ in newValue literal.
				Preconditions.checkState(m.find(), "Not found '%s' tag attribute '%s' in '%s'", tagName, attributeName, modifiedPart);
				modifiedPart = m.replaceFirst("$1" + Matcher.quoteReplacement(newValue) + "$3");
				sb.append(modifiedPart);
				prev = end;
			}
			// The value of the last key is the end of the last range, so this appends the
			// remaining tail.
			sb.append(configContent.substring(tagBoundaries.get(tagBoundaries.lastKey())));
			String res = sb.toString();
			return res;
	}

	private SortedMap<Integer, Integer> findMatchedTagBoundaries(String configContent, String tagName, String attributeName, String oldValue, XMLInputFactory factory) throws XMLStreamException {
		XMLStreamReader streamReader = factory.createXMLStreamReader(new StringReader(configContent));
		SortedMap<Integer, Integer> tagBoundaries = new TreeMap<>();
		// -1 means no matching element is waiting for its range end.
		int currentBegin = -1;
		while (streamReader.hasNext()) {
			streamReader.next();
			int offset = streamReader.getLocation().getCharacterOffset();
			// A pending range closes at the offset of the next event that is not an end element,
			// so for an empty element it stays open past its end event. This runs before the
			// start-element test so a matching element followed directly by another closes the
			// first range before the next one opens at the same offset.
			if (currentBegin >= 0) {
				if (streamReader.getEventType() != XMLStreamConstants.END_ELEMENT) {
					tagBoundaries.put(currentBegin, offset);
					currentBegin = -1;
				}
			}
			if (streamReader.getEventType() == XMLStreamConstants.START_ELEMENT) {
				String name = streamReader.getLocalName();
				// Names are compared by local name, ignoring prefixes, and values as decoded by
				// the parser; only the first attribute with matching name and value opens a range.
				if (tagName.equals(name)) {
					for (int i = 0; i < streamReader.getAttributeCount(); i++) {
						String attrName = streamReader.getAttributeLocalName(i);
						String value = streamReader.getAttributeValue(i);
						if (attributeName.equals(attrName) && value.equals(oldValue)) {
							currentBegin = offset;
							break;
						}
					}
				}
			}
		}
		return tagBoundaries;
	}
}
