/*
 * Performs the attribute update with an XSLT stylesheet: init reads the stylesheet text once, and
 * each call fills its placeholders with StrSubstitutor's ${name} syntax, compiles the result and
 * runs the input through it. The second operation of the interface is not supported.
 */
package com.zallero.requester.util;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;

/**
 * This is not preferable implementation, original formatting
 * of an XML document will be destroyed (line breaks will be merged etc.).
 *
 */
public class XsltXmlModificationService implements IXmlModificationService {

	@Value("classpath:xslt/update-attribute-value.xml")
	private Resource updateAttributeXsltFile;

	/**
	 * Raw stylesheet text with placeholders, set once by init and read by every
	 * updateAttributeValue call.
	 */
	private String updateAttributeTemplate;
	
	@PostConstruct
	public void init() throws IOException {
		// @PostConstruct runs after injection, so the text is ready before any call;
		// IOUtils.toString without a charset decodes with the platform default.
		try (final InputStream is = updateAttributeXsltFile.getInputStream()) {
			updateAttributeTemplate = IOUtils.toString(is);
		}
	}

	@Override
	public String updateAttributeValue(String xml, String tagName, String attributeName, String oldValue, String newValue) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// The old value becomes an XPath string literal and both values are escaped for XML,
			// so quotes, ampersands and less-than signs reach the stylesheet as written.
			Map<String, String> replacements = ImmutableMap.of("tag", tagName, "attribute", attributeName,
					"oldValue", StringEscapeUtils.escapeXml10(xpathLiteral(oldValue)), "newValue", StringEscapeUtils.escapeXml10(newValue));
			// Replaces ${key} markers from the map and leaves unknown ones as they are; tag and
			// attribute names go in unescaped.
			String transformTemplate = StrSubstitutor.replace(updateAttributeTemplate, replacements);
			// Compiled on every call because the stylesheet text depends on the arguments.
			Templates template = factory.newTemplates(new StreamSource(new StringReader(transformTemplate)));
			Transformer transformer = template.newTransformer();

			Source source = new StreamSource(new StringReader(xml));
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			transformer.transform(source, result);
			String modifiedXml = stringWriter.toString();
			// XSLT drops linebreaks
			modifiedXml = modifiedXml.replace("><config>", ">\n<config>");
			// Only a config element right after '>' gets a newline back; other elements and forms
			// such as "<config/>" stay joined.
			modifiedXml = modifiedXml.replace("><config ", ">\n<config ");
			return modifiedXml;

		} catch (TransformerException e) {
			String msg = String.format("Failed to replace data store name '%s' with '%s'", oldValue, newValue);
			throw new IllegalArgumentException(msg, e);
		}
	}

	/**
	 * Examples: "ab" gives 'ab', "it's" gives "it's", and a'b"c, holding both quote kinds, gives
	 * concat('a', "'", 'b"c').
	 */
	private static String xpathLiteral(String value) {
		if (!value.contains("'")) {
			return "'" + value + "'";
		}
		if (!value.contains("\"")) {
			return "\"" + value + "\"";
		}
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}

	@Override
	public String updateAttributeValueForNodesHavingAnotherAttributeValue(String xmlDocument, String tagName, String attributeName, String newValue, String searchedAttributeName, String searchedAttributeValue) {
		throw new UnsupportedOperationException("Not implemented");
	}
}
