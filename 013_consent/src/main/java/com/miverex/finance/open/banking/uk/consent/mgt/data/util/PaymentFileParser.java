package com.miverex.finance.open.banking.uk.consent.mgt.data.util;

import com.miverex.finance.open.banking.uk.consent.mgt.validator.util.PaymentFileException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses an uploaded payment file, an ISO 20022 pain.001 XML document, once for all the payment
 * file validators.
 */
public class PaymentFileParser {

    /**
     * The parsed file; validators look its elements up by tag name.
     */
    public Document xmlDoc;

    /**
     * @param fileContent the uploaded file
     * @throws PaymentFileException when the file is not well-formed XML
     */
    public PaymentFileParser(String fileContent) throws PaymentFileException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            xmlDoc = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(fileContent)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new PaymentFileException("Error while parsing the payment file", e);
        }
    }
}
