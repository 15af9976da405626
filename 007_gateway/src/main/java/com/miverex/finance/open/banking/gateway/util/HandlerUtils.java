package com.miverex.finance.open.banking.gateway.util;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.gateway.api.schema.validation.ValidateRequest;
import com.miverex.finance.open.banking.gateway.api.schema.validation.model.RequestValidation;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.transport.passthru.util.RelayUtils;
import org.json.JSONObject;
import org.wso2.carbon.apimgt.gateway.handlers.Utils;

/**
 * Utilities shared by the gateway handlers.
 */
public class HandlerUtils {

    private static final Log log = LogFactory.getLog(HandlerUtils.class);

    private HandlerUtils() {
    }

    /**
     * Builds the message and returns its payload as text: the JSON text of a JSON message, the
     * body's content otherwise.
     *
     * @param axis2MC message context
     * @param headers transport headers of the message
     * @return the payload, empty when the message has none
     * @throws OpenBankingException when the message can't be built
     */
    public static Optional<String> buildMessagePayload(org.apache.axis2.context.MessageContext axis2MC, Map headers)
            throws OpenBankingException {

        try {
            RelayUtils.buildMessage(axis2MC);
        } catch (IOException | XMLStreamException e) {
            throw new OpenBankingException("Unable to build the message", e);
        }
        if (axis2MC.getEnvelope() == null || axis2MC.getEnvelope().getBody().getFirstElement() == null) {
            return Optional.empty();
        }
        Object contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null && contentType.toString().contains("json")) {
            return Optional.ofNullable(JsonUtil.jsonPayloadToString(axis2MC));
        }
        return Optional.of(axis2MC.getEnvelope().getBody().getFirstElement().getText());
    }

    /**
     * Puts the swagger definition held by the local entry of the given key into the validators'
     * map and names it in the request validation. The map key carries the definition's hash after
     * "TIMESTAMP", so a changed definition replaces the validator built from the old one.
     *
     * @param key               local entry key
     * @param messageContext    message context
     * @param requestValidation request validation to name the definition in
     * @return false when there is no such local entry
     */
    public static boolean addSwaggerAsLocalEntry(String key, MessageContext messageContext,
                                                 RequestValidation requestValidation) {

        Object entry = messageContext.getEntry(key);
        if (entry == null) {
            return false;
        }
        String swagger = entry instanceof OMElement ? ((OMElement) entry).getText() : entry.toString();
        String swaggerMapKey = key + "TIMESTAMP" + swagger.hashCode();
        ValidateRequest.addSwaggerToMap(swagger, swaggerMapKey);
        requestValidation.setSwaggerMapKey(swaggerMapKey);
        return true;
    }

    /**
     * Sends an error response with the status and a JSON body holding the code and message.
     *
     * @param messageContext message context
     * @param status         HTTP status
     * @param message        error message
     */
    public static void handleFailure(MessageContext messageContext, int status, String message) {

        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        try {
            RelayUtils.consumeAndDiscardMessage(axis2MC);
            JsonUtil.getNewJsonPayload(axis2MC,
                    new JSONObject().put("code", status).put("message", message).toString(), true, true);
        } catch (AxisFault axisFault) {
            log.error("Error while setting the error payload", axisFault);
        }
        axis2MC.setProperty("messageType", "application/json");
        Utils.sendFault(messageContext, status);
    }
}
