/*
 * Wraps a ContentHandler so that readers can send XML events through short calls;
 * AbstractObjectReader builds one around each content handler set on it. The short forms give an
 * empty namespace URI, use the name as both local and qualified name, and send no attributes
 * unless some are passed. Every standard ContentHandler event is passed to the target unchanged.
 */
package com.zallero.requester.export.pdf.tools;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Passes SAX events on to a {@link ContentHandler} and adds short forms for elements without namespace: a start
 * tag, an end tag and a whole element with text content.
 */
public class EasyGenerationContentHandlerProxy implements ContentHandler {

    /**
     * One empty attribute set shared by all short start tags; nothing here adds to it, so the same
     * instance serves every call and every proxy.
     */
    private static final Attributes EMPTY_ATTRIBUTES = new AttributesImpl();

    private final ContentHandler target;

    public EasyGenerationContentHandlerProxy(ContentHandler target) {
        this.target = target;
    }

    public void startElement(String name) throws SAXException {
        startElement(name, EMPTY_ATTRIBUTES);
    }

    public void startElement(String name, Attributes attributes) throws SAXException {
        target.startElement("", name, name, attributes);
    }

    public void endElement(String name) throws SAXException {
        target.endElement("", name, name);
    }

    /**
     * Sends a whole element with the given text; a null text gives an empty element.
     */
    public void element(String name, String text) throws SAXException {
        // For element("name", "abc") this sends startElement, then characters with the three chars
        // from offset 0, then endElement.
        startElement(name);
        // With null text no characters event is sent at all, so the result is an empty element
        // such as <name/> rather than an error.
        if (text != null) {
            char[] chars = text.toCharArray();
            target.characters(chars, 0, chars.length);
        }
        endElement(name);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        target.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        target.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        target.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        target.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        target.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        target.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        target.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        target.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        target.ignorableWhitespace(ch, start, length);
    }

    /**
     * The parameter named target hides the field of the same name, so the field has to be reached
     * through this.target.
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        this.target.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        target.skippedEntity(name);
    }
}
