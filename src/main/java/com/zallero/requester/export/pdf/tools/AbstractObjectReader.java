package com.zallero.requester.export.pdf.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Base of the readers that turn a model object into SAX events, so that the object can be the source of an XSLT
 * transformation. Subclasses implement {@link #parse(org.xml.sax.InputSource)} for their own input source and send
 * their events to {@link #handler}.
 */
public abstract class AbstractObjectReader implements XMLReader {

    /**
     * Standard SAX feature names; both start false, and subclasses read them through isNamespaces
     * and isNamespacePrefixes.
     */
    private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
    private static final String NS_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

    private final Map<String, Boolean> features = new HashMap<>();
    private ContentHandler orgHandler;

    /** Proxy of the content handler that was set, for easy event generation. */
    protected EasyGenerationContentHandlerProxy handler;
    /** Error handler that was set. */
    protected ErrorHandler errorHandler;

    /**
     * Any feature name is accepted and stored, so these defaults only hold until a caller sets
     * them.
     */
    public AbstractObjectReader() {
        setFeature(NAMESPACES, false);
        setFeature(NS_PREFIXES, false);
    }

    @Override
    public ContentHandler getContentHandler() {
        return orgHandler;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        this.orgHandler = handler;
        // A new proxy wraps each handler, and null clears both fields, so the original handler and
        // the proxy never disagree.
        this.handler = handler == null ? null : new EasyGenerationContentHandlerProxy(handler);
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    @Override
    public DTDHandler getDTDHandler() {
        return null;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        // no DTD events are generated
    }

    @Override
    public EntityResolver getEntityResolver() {
        return null;
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
        // no entities are resolved
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // No property is recognised; every name reads as null.
        return null;
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        // no properties are supported
    }

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // An unknown or unset feature reads as false rather than throwing
        // SAXNotRecognizedException.
        Boolean value = features.get(name);
        return value != null && value;
    }

    protected boolean isNamespaces() {
        return Boolean.TRUE.equals(features.get(NAMESPACES));
    }

    protected boolean isNamespacePrefixes() {
        return Boolean.TRUE.equals(features.get(NS_PREFIXES));
    }

    @Override
    public void setFeature(String name, boolean value) {
        features.put(name, value);
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        // Only parse(InputSource) can work, since the events come from an object, not from a
        // document at a URI.
        throw new SAXException(getClass().getName() + " cannot be used with system identifiers (URIs)");
    }
}
