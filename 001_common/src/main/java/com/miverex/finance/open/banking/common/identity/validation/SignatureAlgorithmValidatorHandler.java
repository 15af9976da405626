/*
 * Acts as a Synapse REST handler that rejects requests whose signed JWT uses a signature algorithm
 * outside the UK spec's allowed inbound list. It does nothing unless the deployed specification is
 * "UK". The signed object is taken from a place that depends on the request path: the "request"
 * query parameter for /authorize, the client_assertion form field for /token, the body text for
 * /register, and the x-jws-signature header for every other path. The JWT header's alg is checked
 * by validateInboundSignatureAlgorithm. Every failure goes through handleFailure, which writes an
 * invalid_client JSON body, sends a 401 straight back to the client, and returns false so the
 * request goes no further.
 */
package com.miverex.finance.open.banking.common.identity.validation;

import com.nimbusds.jwt.SignedJWT;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.rest.AbstractHandler;
import org.apache.synapse.transport.passthru.util.RelayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for validating signature algorithm.
 */
public class SignatureAlgorithmValidatorHandler extends AbstractHandler {
    /**
     * APPLICATION_JSON is set as the message type on fault responses so the fault body is written
     * as JSON.
     */
    private static final Log log = LogFactory.getLog(SignatureAlgorithmValidatorHandler.class);
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Validates the signature algorithm of the signed object carried by the request.
     *
     * @param messageContext : The message context that is passed through the handler specially configured
     */
    public boolean handleRequest(MessageContext messageContext) {
        boolean isValid = false;
        // The full request path, including the query string, which the /authorize branch needs.
        String requestedURI =
                (String) ((Axis2MessageContext) messageContext).getProperty("REST_FULL_REQUEST_PATH");
        String signedObject = null;
        String algorithm = null;

        // For any other deployed specification, every request passes unchecked.
        if (!"UK".equals(UKSpecConfigParser.getInstance().getDeployedSpecification())) {
            return true;
        }

        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) messageContext)
                .getAxis2MessageContext();

        if (requestedURI.startsWith("/authorize")) {

            // For "/authorize?request=abc&scope=x" this yields "request=abc&scope=x"; a path with
            // no '?' yields an empty string and so an empty parameter list.
            String queryParams = requestedURI.split("\\?").length > 1 ? requestedURI.split("\\?")[1] : "";
            List<NameValuePair> params = URLEncodedUtils.parse(queryParams, StandardCharsets.UTF_8);
            if (!params.isEmpty()) {
                // A repeated parameter name makes toMap throw IllegalStateException, and a
                // parameter with no value makes it throw NullPointerException. Either one is
                // answered with a fault response.
                Map<String, String> mappedParams;
                try {
                    mappedParams =
                        params.stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
                } catch (IllegalStateException | NullPointerException e) {
                    log.error("Error occurred while processing request: " + requestedURI, e);
                    return handleFailure("Error occurred while processing request", messageContext, axis2MC);
                }

                if (mappedParams.keySet().contains("request")) {

                    signedObject = mappedParams.get("request");
                } else {
                    log.warn("The /authorize request has no request object");
                }
            }
        } else {
            try {

                // The body must be built before the envelope can be read; until then a
                // pass-through message has no parsed payload.
                RelayUtils.buildMessage(axis2MC);
                if (requestedURI.startsWith("/token")) {
                    // The form-encoded token body is represented as child elements of the body's
                    // first element, one per field.
                    OMElement clientAssertion = messageContext.getEnvelope().getBody().getFirstElement()
                            .getFirstChildWithName(new QName(null, "client_assertion"));
                    if (clientAssertion != null) {
                        signedObject = clientAssertion.getText();
                    } else {
                        log.warn("The /token request has no client_assertion");
                    }
                } else if (requestedURI.startsWith("/register")) {

                    signedObject = messageContext.getEnvelope().getBody().getFirstElement().getText();
                } else {
                    // Any other path reads the detached signature header; a missing header leaves
                    // signedObject null, and the request passes.
                    Map headers = (Map) axis2MC.getProperty("TRANSPORT_HEADERS");
                    signedObject = (String) headers.get("x-jws-signature");
                }
            } catch (IOException | XMLStreamException e) {
                log.error("Error occurred while building message context: ", e);
                return handleFailure("Error occurred while building message context.", messageContext, axis2MC);
            } catch (NullPointerException e) {
                log.error("Error occurred while processing request: " + requestedURI, e);
                return handleFailure("Error occurred while processing request", messageContext, axis2MC);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Signed Object: %s for request: %s", signedObject, requestedURI));
        }

        // Requests with no signed object, or an empty one, are not checked and pass.
        if (signedObject != null && !signedObject.isEmpty()) {

            try {
                // Parsing reads only the JWT's structure and header; the signature itself is not
                // verified here.
                SignedJWT signedJWT = SignedJWT.parse(signedObject);
                algorithm = signedJWT.getHeader().getAlgorithm().getName();
                isValid = validateInboundSignatureAlgorithm(algorithm);
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Algorithm: %s, isValid: %s", algorithm, isValid));
                }
            } catch (ParseException e) {
                log.error("Error occurred while parsing the signed message: ", e);
                return handleFailure("Error occurred while parsing the signed message", messageContext, axis2MC);
            }

            if (!isValid && algorithm != null) {
                log.error(String.format("Invalid signature algorithm found: %s, for request: %s", algorithm,
                        requestedURI));
                return handleFailure("Invalid signature algorithm found: " + algorithm, messageContext, axis2MC);
            }
        }

        return true;
    }

    /**
     * Always answers with HTTP 401, whatever the cause, then runs the fault-publishing sequence if
     * one is configured, and returns false so Synapse stops processing the request.
     */
    private boolean handleFailure(String errorMessage, MessageContext messageContext,
                                  org.apache.axis2.context.MessageContext axis2MessageContext) {
        axis2MessageContext.setProperty("messageType", APPLICATION_JSON);
        setFaultPayload(messageContext, errorMessage);
        sendFault(messageContext, 401);

        /*
         Check if there is an Error handling Sequence in the Synapse Configuration and Mediate
         This sequence is declared to do Publishing of the fault
         */
        Mediator sequence = messageContext.getSequence("_api_invocation_fail_data_publisher_");
        if (sequence != null) {
            sequence.mediate(messageContext);
        } else {
            log.debug("Error Loading the Data Publishing Sequence");
        }
        return false;
    }

    /**
     * Responses are never checked.
     */
    public boolean handleResponse(MessageContext messageContext) {

        return true;
    }

    /**
     * Set an invalid_client JSON fault payload in the message context.
     *
     * @param messageContext The message context that is passed through the handler
     * @param errorMessage   The error message of the failure
     */
    private static void setFaultPayload(MessageContext messageContext, String errorMessage) {
        // The response body is always {"error":"invalid_client"}; the JSON payload replaces the
        // current body of the message.
        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext)
                .getAxis2MessageContext();
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("error", "invalid_client");
            JsonUtil.getNewJsonPayload(axis2MessageContext, jsonPayload.toString(), true, true);
        } catch (JSONException jsonException) {
            log.error("Error while forming fault payload", jsonException);
        } catch (AxisFault axisFault) {
            log.error("Error while setting the json payload", axisFault);
        }
    }

    /**
     * Sends the fault message in the message context.
     *
     * @param messageContext Message context that is being handled
     */
    private static void sendFault(MessageContext messageContext, int status) {

        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) messageContext)
                .getAxis2MessageContext();
        // Turns the request into its own response: the status code is set, the message is marked
        // as a response, and the destination is cleared, so sendBack returns it to the caller
        // instead of forwarding it to the backend.
        axis2MC.setProperty("HTTP_SC", status);
        messageContext.setResponse(true);
        messageContext.setProperty("RESPONSE", "true");
        messageContext.setTo(null);
        // Removing NO_ENTITY_BODY lets the fault body be written; removing ContentType leaves the
        // messageType set earlier to decide the response format.
        axis2MC.removeProperty("NO_ENTITY_BODY");
        axis2MC.removeProperty("ContentType");
        Map headers = (Map) axis2MC.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        if (headers != null) {
            // The incoming Authorization and Host headers are removed so they are not copied onto
            // the fault response.
            headers.remove("Authorization");
            if (messageContext.getProperty("error_message_type") != null) {
                // A configured error_message_type overrides the application/json type set in
                // handleFailure.
                axis2MC.setProperty("messageType", messageContext.getProperty(
                        "error_message_type"));
            }
            headers.remove("Host");
        }
        Axis2Sender.sendBack(messageContext);
    }

    /**
     * Validate if the signature algorithm specified is supported by the OB spec
     *
     * @param algorithmOfRequest algorithm passed by the request
     * @return if its valid or not
     */
    protected static boolean validateInboundSignatureAlgorithm(String algorithmOfRequest) {
        // An empty allowed list accepts any algorithm. With an allowed list of ["PS256"], a header
        // alg of "PS256" passes and "RS256" returns false.
        List<String> supportedAlgorithms = UKSpecConfigParser.getInstance().getAllowedInboundSignatureAlgorithms();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Validating signature algorithm %s against %s.", algorithmOfRequest,
                    supportedAlgorithms.toString()));
        }
        return supportedAlgorithms.isEmpty() || supportedAlgorithms.contains(algorithmOfRequest);
    }
}
