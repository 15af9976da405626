/*
 * Checks each incoming API request against the OpenAPI definition of the API it targets before the
 * request is passed on. handleRequest gathers the elected resource, the HTTP method, the headers
 * and, for POST, PUT and PATCH only, the body into a RequestValidation. It makes sure the matching
 * definition is registered under a key built from the deployed specification, API name and
 * version, then asks the validator from RequestValidationFactory for a report. Every failure goes
 * through handleFailure, which drains the request, sets a JSON error body with setFaultPayload and
 * sends the reply with sendFault. Responses pass through untouched.
 */
package com.miverex.finance.open.banking.gateway.api.schema.validation;

import com.atlassian.oai.validator.report.ValidationReport;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.gateway.api.schema.validation.model.RequestValidation;
import com.miverex.finance.open.banking.gateway.uk.DynamicClientRegistrationHandler;
import com.miverex.finance.open.banking.gateway.util.HandlerUtils;

import java.util.Map;
import java.util.Optional;

import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.rest.AbstractHandler;
import org.apache.synapse.transport.passthru.util.RelayUtils;
import org.json.JSONException;

/**
 * Verifies the request payload against the swagger definition.
 */
public class RequestSchemaValidationHandler extends AbstractHandler {

    private static final Log log = LogFactory.getLog(DynamicClientRegistrationHandler.class);

    /**
     * Validates the request against the swagger definition.
     */
    @Override
    public boolean handleRequest(MessageContext messageContext) {
        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext)
                .getAxis2MessageContext();
        String resourcePath;
        resourcePath = messageContext.getProperty("API_ELECTED_RESOURCE").toString();
        String deployedSpec = UKSpecConfigParser.getInstance().getDeployedSpecification();
        String specVersion = messageContext.getProperty("api.ut.version").toString();
        String apiName = messageContext.getProperty("API_NAME").toString();
        // The key is a plain concatenation with no separator, e.g. spec "UK", API "Accounts" and
        // version "v3" give "UKAccountsv3". It must match the key under which the definition was
        // stored.
        String swaggerEntryKey = deployedSpec.concat(apiName).concat(specVersion);
        String httpMethod = axis2MessageContext.getProperty("HTTP_METHOD_OBJECT").toString();
        // Stays empty for methods other than POST, PUT and PATCH, so those requests are validated
        // without a body.
        Optional<String> requestPayload = Optional.empty();

        // getValidator returns a new UK validator for every spec name, including unknown ones.
        // That validator also formats the error bodies below.
        ValidateRequest validateRequest = RequestValidationFactory.getValidator(deployedSpec);
        Map headers = (Map) axis2MessageContext.getProperty("TRANSPORT_HEADERS");
        // May be null when the request has no Content-Type header; the value is passed on as it
        // is.
        String contentType = (String) headers.get("Content-Type");

        if ("POST".equals(httpMethod) || "PUT".equals(httpMethod) || "PATCH".equals(httpMethod)) {
            try {
                // A build error is only logged here. The payload then stays empty, and the check
                // below answers with 500.
                requestPayload = HandlerUtils.buildMessagePayload(axis2MessageContext, headers);
            } catch (OpenBankingException e) {
                log.error("Error while accessing the message request body.", e);
            }
            if (!requestPayload.isPresent()) {
                String errorMessageJson = validateRequest.getInternalError("No request payload sent");
                handleFailure(messageContext, errorMessageJson, 500);
                return false;
            }
        }

        RequestValidation requestValidation = new RequestValidation();
        requestValidation.setResourcePath(resourcePath);
        requestValidation.setHttpMethod(httpMethod);
        // The payload is set only when one was read, so it stays unset on the model for body-less
        // methods.
        requestPayload.ifPresent(requestValidation::setRequestPayload);
        requestValidation.setRequestHeaders(headers);
        requestValidation.setContentType(contentType);

        // A false result means no definition could be found for swaggerEntryKey. This is answered
        // with 500, not with a client error.
        boolean isSwaggerAdded = HandlerUtils.addSwaggerAsLocalEntry(swaggerEntryKey, messageContext,
                requestValidation);
        if (!isSwaggerAdded) {
            log.error("No matching swagger definition found in the local entry");
            String errorMessageJson = validateRequest.getInternalError("No matching swagger definition found");
            handleFailure(messageContext, errorMessageJson, 500);
            return false;
        }

        ValidationReport report = validateRequest.validateRequest(requestValidation);
        String errorList = validateRequest.getErrors(report);
        // An empty string means the report held no errors. Anything else becomes the body of the
        // 400 reply.
        if (!errorList.isEmpty()) {
            handleFailure(messageContext, errorList, 400);
            return false;
        }
        // True lets the handler chain go on to the backend. Each false return above has already
        // sent its error reply.
        return true;
    }

    /**
     * Responses are passed through without validation.
     */
    @Override
    public boolean handleResponse(MessageContext messageContext) {
        return true;
    }

    /**
     * Handle failure by sending an error response back to the client.
     */
    private void handleFailure(MessageContext messageContext, String errorMessage, int status) {

        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        axis2MC.setProperty("message.builder.invoked", Boolean.TRUE);
        try {
            // Consumes and discards the unread request body before the error reply is written. If
            // this fails, the error is only logged so the client still gets the reply.
            RelayUtils.consumeAndDiscardMessage(axis2MC);
        } catch (AxisFault axisFault) {
            // In case of an error it is logged and preceded as we need to send the error message
            // back to the client.
            log.error("Error occurred while consuming and discarding the message", axisFault);
        }
        axis2MC.setProperty("messageType", "application/json");
        setFaultPayload(messageContext, errorMessage);
        sendFault(messageContext, status);
    }

    /**
     * Prepares the fault response and sends it back to the client.
     * @param messageContext
     * @param status
     */
    private static void sendFault(MessageContext messageContext, int status) {
        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        // Carries the reply status, e.g. 400 for schema errors and 500 for a missing body or
        // definition.
        axis2MC.setProperty("HTTP_SC", status);
        // These three lines mark the context as a response with no destination, so sendBack
        // returns it to the client instead of forwarding it.
        messageContext.setResponse(true);
        messageContext.setProperty("RESPONSE", "true");
        messageContext.setTo(null);
        // Cleared so the JSON body is written. ContentType is then dropped, leaving the
        // messageType set in handleFailure.
        axis2MC.removeProperty("NO_ENTITY_BODY");
        axis2MC.removeProperty("ContentType");
        Axis2Sender.sendBack(messageContext);
    }

    /**
     * Set the fault payload to the API response.
     * @param messageContext
     * @param errorMessage Error message need to be sent as the body of the API response.
     */
    private static void setFaultPayload(MessageContext messageContext, String errorMessage) {
        org.apache.axis2.context.MessageContext axis2MessageContext =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        try {
            // Replaces the message body with JSON built from errorMessage. If the string is not
            // valid JSON or cannot be set, the failure is only logged and the status reply is
            // still sent.
            JsonUtil.getNewJsonPayload(axis2MessageContext, errorMessage, true, true);
        } catch (JSONException jsonException) {
            log.error("Error while forming fault payload", jsonException);
        } catch (AxisFault axisFault) {
            log.error("Error while setting the json payload", axisFault);
        }
    }
}
