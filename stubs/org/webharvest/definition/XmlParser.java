// Stands in for the web-harvest scraper engine's class org.webharvest.definition.XmlParser (the
// engine is served by no registry).
package org.webharvest.definition;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.webharvest.exception.ParserException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a configuration document into its tree of {@link XmlNode}s. Whitespace-only text is left
 * out; CDATA sections are kept as text.
 */
public final class XmlParser {

	private XmlParser() {
	}

	public static XmlNode parse(InputSource source) {
		final Deque<XmlNode> open = new ArrayDeque<>();
		final XmlNode[] root = new XmlNode[1];
		final StringBuilder text = new StringBuilder();
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				flushText();
				XmlNode node = new XmlNode(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					node.addAttribute(attributes.getQName(i), attributes.getValue(i));
				}
				if (open.isEmpty()) {
					root[0] = node;
				} else {
					open.peek().addElement(node);
				}
				open.push(node);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				flushText();
				open.pop();
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			private void flushText() {
				if (text.length() > 0 && !open.isEmpty() && text.toString().trim().length() > 0) {
					open.peek().addElement(text.toString());
				}
				text.setLength(0);
			}
		};
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(source, handler);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new ParserException("Cannot parse configuration: " + e.getMessage(), e);
		}
		if (root[0] == null) {
			throw new ParserException("Configuration has no root element");
		}
		return root[0];
	}
}
