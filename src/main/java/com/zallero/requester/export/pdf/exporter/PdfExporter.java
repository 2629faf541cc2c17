/*
 * Renders an object to PDF: a subclass wraps the object in a model, the model's XML source is run
 * through that subclass's XSLT template, and the output is streamed as SAX events into Apache FOP,
 * which writes PDF to the given stream. Spring supplies the ApplicationContext that loads the
 * template, so subclasses must be managed beans.
 */
package com.zallero.requester.export.pdf.exporter;

import static javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING;

import com.zallero.requester.export.pdf.model.IPdfModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

public abstract class PdfExporter implements ApplicationContextAware {


    /**
     * Overwritten on each call; transform is synchronized so that two calls on the same instance
     * cannot swap models between setModel and getSource.
     */
    protected IPdfModel model;
    /**
     * Relative URIs that FOP resolves, such as fonts or images, are resolved against the process's
     * working directory.
     */
    protected FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());

    protected ApplicationContext ctx;

    protected abstract void setModel(Object obj);
    protected abstract String getTemplate();

    public synchronized void transform(Object obj, OutputStream out) throws IOException, FOPException, TransformerException {
        setModel(obj);
        // The template is read as a stream, so it also loads when it sits inside a jar.
        Resource template = ctx.getResource(getTemplate());

        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
        Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(FEATURE_SECURE_PROCESSING, true);
        Transformer transformer;
        try (InputStream in = template.getInputStream()) {
            // Passing the template URL as the system ID lets relative includes or imports in the
            // stylesheet resolve; the stream can be closed once the stylesheet is compiled.
            transformer = factory.newTransformer(new StreamSource(in, template.getURL().toExternalForm()));
        }

        Source src = model.getSource();
        // Output goes straight into FOP's handler as SAX events, so the stylesheet must produce
        // XSL-FO.
        Result res = new SAXResult(fop.getDefaultHandler());

        transformer.transform(src, res);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }


}
