/*
 * Builds DOM documents from XML strings and creates transformer factories, applying secure
 * processing and external access attributes to each factory before it is used.
 */
package com.zaldetra.rsso.commons;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML parsing and output with external entities, DTDs and stylesheets disabled.
 */
public class XMLUtil {

    private XMLUtil() {
    }

    public static Document createDoc(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // These settings must be on the factory before newDocumentBuilder, because the builder
        // takes its configuration when it is created.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        // A new factory is built on every call, so no settings carry over between calls. The
        // default factory is not namespace-aware.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Returns the configured factory so callers create their own transformers from it. A factory
     * implementation that does not recognise these attributes throws IllegalArgumentException.
     */
    public static TransformerFactory newSafeTransformerFactory() {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }
}
