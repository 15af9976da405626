package org.apache.synapse.transport.passthru.util;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.xml.stream.XMLStreamException;

/**
 * Stand-in for the gateway fork's pass-through relay utilities. The gateway leaves the raw request
 * body unread in the property {@link #PENDING_BODY}; building the message turns it into the SOAP
 * body as the gateway's builders do: a form into one element whose children are the fields, JSON
 * into a jsonObject element holding the JSON text, anything else into a text element of the
 * plain-text payload namespace.
 */
public class RelayUtils {

    /**
     * Property holding the raw body not yet built.
     */
    public static final String PENDING_BODY = "standin.pendingBody";

    private static final String TEXT_NAMESPACE = "http://ws.apache.org/commons/ns/payload";

    /**
     * @param messageContext the message
     * @throws IOException never, kept for the callers' signature
     * @throws XMLStreamException never, kept for the callers' signature
     */
    public static void buildMessage(MessageContext messageContext) throws IOException, XMLStreamException {
        String body = (String) messageContext.getProperty(PENDING_BODY);
        if (body == null) {
            return;
        }
        messageContext.removeProperty(PENDING_BODY);
        OMFactory factory = OMAbstractFactory.getOMFactory();
        String contentType = contentType(messageContext);
        OMElement element;
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            element = factory.createOMElement("xformValues", null);
            for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
                factory.createOMElement(pair.getName(), null, element).setText(pair.getValue());
            }
        } else {
            element = contentType.contains("json") ? factory.createOMElement("jsonObject", null)
                    : factory.createOMElement("text", factory.createOMNamespace(TEXT_NAMESPACE, ""));
            element.setText(body);
        }
        try {
            setBody(messageContext, element);
        } catch (AxisFault e) {
            throw new IOException(e);
        }
    }

    /**
     * Drops the unread body.
     *
     * @param messageContext the message
     * @throws AxisFault never, kept for the callers' signature
     */
    public static void consumeAndDiscardMessage(MessageContext messageContext) throws AxisFault {
        messageContext.removeProperty(PENDING_BODY);
    }

    /**
     * Replaces the SOAP body's content with one element.
     *
     * @param messageContext the message
     * @param element the new content
     * @throws AxisFault when the message has no envelope and none can be made
     */
    public static void setBody(MessageContext messageContext, OMElement element) throws AxisFault {
        SOAPEnvelope envelope = messageContext.getEnvelope();
        if (envelope == null) {
            envelope = OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
            messageContext.setEnvelope(envelope);
        }
        envelope.getBody().removeChildren();
        envelope.getBody().addChild(element);
    }

    private static String contentType(MessageContext messageContext) {
        Map headers = (Map) messageContext.getProperty(MessageContext.TRANSPORT_HEADERS);
        Object type = headers == null ? null : headers.get("Content-Type");
        return type == null ? "" : type.toString().toLowerCase();
    }
}
