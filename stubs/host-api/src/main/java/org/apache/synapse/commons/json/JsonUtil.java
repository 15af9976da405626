package org.apache.synapse.commons.json;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.synapse.transport.passthru.util.RelayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.stream.XMLStreamException;

/**
 * Stand-in for the gateway fork's JSON payload utility: a JSON payload is the text of a jsonObject
 * element in the SOAP body.
 */
public class JsonUtil {

    /**
     * Sets a JSON payload as the message body.
     *
     * @param messageContext the message
     * @param jsonPayload the JSON text
     * @param removeChildren whether the body's content is replaced (the stand-in always replaces it)
     * @param addAsNewFirstChild whether the payload goes first (it is the only child)
     * @return the new body element
     * @throws AxisFault when the body can't be set
     */
    public static OMElement getNewJsonPayload(MessageContext messageContext, String jsonPayload,
                                              boolean removeChildren, boolean addAsNewFirstChild)
            throws AxisFault {
        OMElement element = OMAbstractFactory.getOMFactory().createOMElement("jsonObject", null);
        element.setText(jsonPayload);
        RelayUtils.setBody(messageContext, element);
        messageContext.setProperty("messageType", "application/json");
        return element;
    }

    /**
     * @param messageContext the message
     * @return the JSON payload of the body as a UTF-8 stream, "{}" when the body holds none
     */
    public static InputStream getJsonPayload(MessageContext messageContext) {
        String json = jsonPayloadToString(messageContext);
        return json == null ? null : new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param messageContext the message
     * @return the JSON payload of the body, "{}" when the body holds none
     */
    public static String jsonPayloadToString(MessageContext messageContext) {
        try {
            RelayUtils.buildMessage(messageContext);
        } catch (IOException | XMLStreamException e) {
            return null;
        }
        if (messageContext.getEnvelope() == null) {
            return "{}";
        }
        OMElement first = messageContext.getEnvelope().getBody().getFirstElement();
        return first == null || !"jsonObject".equals(first.getLocalName()) ? "{}" : first.getText();
    }
}
