package com.zallero.requester.export.xml.util;

import com.amazonaws.util.IOUtils;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.model.XmlObjectContainer;
import com.zallero.requester.export.xml.model.XmlObjectListWrapper;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class provides a number of convenience methods which facilitate XML based export/import messages
 */
public class XmlExporterUtil {

    private static final Logger logger = LoggerFactory.getLogger(XmlExporterUtil.class);
    private static final Class WRAPPER_CLASS = XmlObjectListWrapper.class;

    public static final String US_ASCII_ENCODING = "US-ASCII";

    private XmlExporterUtil() {

    }

    /**
     * Export wrapper object to XML using the provided stream.
     * Format converted XML to US-ASCII encoding
     *
     * @param xmlObjectListWrapper the wrapper object to export
     * @param outputStream         the stream the XML is written to
     * @throws javax.xml.bind.JAXBException
     */
    public static void exportObjectToXml(XmlObjectListWrapper xmlObjectListWrapper, OutputStream outputStream)
            throws JAXBException {

        JAXBContext jaxbContext = JAXBContext.newInstance(WRAPPER_CLASS);
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, US_ASCII_ENCODING);
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        marshaller.marshal(xmlObjectListWrapper, outputStream);

    }

    /**
     * This method performs transformation of provided XML input stream to a wrapper object.
     * US-ASCII is tried first, UTF-8 is used as a fallback.
     *
     * @param inputStream the XML input stream
     * @return the unmarshalled wrapper object
     * @throws javax.xml.bind.JAXBException
     */
    public static XmlObjectListWrapper exportXmlToObject(InputStream inputStream) throws JAXBException {

        // The input is buffered fully so it can be parsed a second time with a different encoding
        // after a failure.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlObjectListWrapper res;

        try {
            // A copy failure is only logged; parsing then proceeds on whatever bytes were copied,
            // possibly none.
            IOUtils.copy(inputStream, out);
        } catch (IOException e) {
            logger.error("Failed to copy stream before unmarshalling", e);
        }

        try {
            InputStream in = new ByteArrayInputStream(out.toByteArray());

            res = exportXmlToObject(in, US_ASCII_ENCODING);

        } catch (UnmarshalException e) {
            logger.error("Failed to unmarshall stream using US-ASCII enconding. Will try UTF-8", e.getMessage());

            // A fresh stream over the same buffered bytes, since the first one has been consumed.
            InputStream in = new ByteArrayInputStream(out.toByteArray());
            res = exportXmlToObject(in, StandardCharsets.UTF_8.name());
        }

        return res;

    }

    /**
     * This method performs transformation of provided XML input stream and encoding to a wrapper object
     *
     * @param inputStream the XML input stream
     * @param encoding    the encoding used to read the stream
     * @return the unmarshalled wrapper object
     * @throws javax.xml.bind.JAXBException
     */
    @SuppressWarnings("unchecked")
    private static XmlObjectListWrapper exportXmlToObject(InputStream inputStream, String encoding) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(WRAPPER_CLASS);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // Any validation event aborts unmarshalling with an UnmarshalException instead of letting
        // JAXB continue past the error.
        unmarshaller.setEventHandler(event -> false);
        InputSource source = new InputSource(inputStream);
        // The explicit encoding overrides the one declared in the XML prolog.
        source.setEncoding(encoding);

        // external entities are not resolved
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // JAXB binds elements by namespace, so the reader must be namespace aware.
        parserFactory.setNamespaceAware(true);
        XMLReader xmlReader;
        try {
            // Disabling external entities here keeps the parser from fetching files or URLs
            // referenced by the document; a factory rejecting the feature fails the import as a
            // JAXBException.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader = parserFactory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new JAXBException(e);
        }

        Object object = unmarshaller.unmarshal(new SAXSource(xmlReader, source));
        return (XmlObjectListWrapper) object;
    }

    /**
     * Create object container
     *
     * @param objects list of objects to be transformed to container format
     * @param <T>     type param
     * @return a list of containers holding objects which have to be exported in wrapper object
     */
    public static <T extends XmlExportImportObject> List<XmlObjectContainer> createObjectContainerList(List<T> objects) {

        final List<XmlObjectContainer> result = new ArrayList<XmlObjectContainer>();
        for (T object : objects) {

            XmlObjectContainer<T> objectContainer = new XmlObjectContainer<>();

            // The stored hash comes from the object's own hashCode at export time, so it changes
            // if that implementation or the object's state changes.
            objectContainer.setHashCode(object.hashCode());
            objectContainer.setObject(object);
            result.add(objectContainer);

        }

        return result;
    }

    public static XmlObjectListWrapper createBlankListWrapper() {
        final XmlObjectListWrapper result = new XmlObjectListWrapper();
        // An immutable empty list; callers that try to add to it get an
        // UnsupportedOperationException.
        result.setObjects(ImmutableList.of());
        return result;
    }
}
