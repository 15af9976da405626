/*
 * Turns an API security failure recorded on the message into a UK Open Banking style error
 * response. mediate reads the ERROR_CODE, ERROR_MESSAGE and ERROR_EXCEPTION properties and maps
 * the numeric code to a status line, an HTTP status and a one-entry error array built by
 * getErrorData. setFaultPayload then sets the status and, except for 403, writes the JSON body and
 * marks the message as a response. Each response gets a fresh random UUID as its Id.
 */
package com.miverex.finance.open.banking.gateway.uk;

import java.util.UUID;

import org.apache.axis2.AxisFault;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.carbon.apimgt.gateway.handlers.security.APISecurityConstants;
import org.wso2.carbon.apimgt.gateway.handlers.security.APISecurityException;

/**
 * Creates fault responses for authentication failures in OBIE spec style.
 */

public class AuthFailureResponseCreationMediator extends AbstractMediator {

    private static final Log log = LogFactory.getLog(AuthFailureResponseCreationMediator.class);
    private static final String ERROR_ID = "Id";
    private static final String ERROR_MSG = "Message";
    private static final String ERROR_CODE = "Code";
    private static final String ERROR_ERRORCODE = "ErrorCode";
    private static final String ERROR_PATH = "Path";
    private static final String ERROR_URL = "Url";
    private static final String ERROR_DETAILS = "Errors";

    /**
     * Creates a fault response for authentication failures in OBIE spec style.
     *
     * @param messageContext Message Context for the incoming request
     * @return always true
     */
    public boolean mediate(MessageContext messageContext) {

        // ERROR_CODE must be present, because unboxing a null Integer throws, and ERROR_EXCEPTION
        // must be an APISecurityException for the cast and the getMessage call below.
        int errorCode = (Integer)
                ((Axis2MessageContext) messageContext).getProperty("ERROR_CODE");
        String errorMessage = (String)
                ((Axis2MessageContext) messageContext).getProperty("ERROR_MESSAGE");
        APISecurityException exception = (APISecurityException)
                ((Axis2MessageContext) messageContext).getProperty("ERROR_EXCEPTION");

        // Builds the detail text from the code and the exception message; it becomes the Message
        // of the single entry in Errors.
        String exceptionMsg = APISecurityConstants.getFailureMessageDetailDescription
                (errorCode, exception.getMessage());

        String errorId = UUID.randomUUID().toString();
        String ukErrorCode;
        int status;
        JSONArray errorData;

        // Mapping: 900900 gives 500; 900906, 900908 and 900910 give 403; 900902 gives 401 with
        // Header.Missing; any other code falls through to 401 with Header.Invalid, so 900901, for
        // example, ends in the last branch.
        if (errorCode == 900900) {
            ukErrorCode = "500 Internal Server Error";
            status = 500;
            errorData = getErrorData("UK.OBIE.UnexpectedError", exceptionMsg, "Header.AccessToken");
        } else if (errorCode == 900906
                || errorCode == 900908
                || errorCode == 900910) {
            ukErrorCode = "403 Forbidden";
            status = 403;
            // Empty code and path are harmless here, because setFaultPayload sends no body for
            // 403.
            errorData = getErrorData("", exceptionMsg, "");
        } else if (errorCode == 900902) {
            ukErrorCode = "401 Unauthorized";
            status = 401;
            errorData = getErrorData("UK.OBIE.Header.Missing", exceptionMsg, "Header.AccessToken");
        } else {
            ukErrorCode = "401 Unauthorized";
            status = 401;
            errorData = getErrorData("UK.OBIE.Header.Invalid", exceptionMsg, "Header.AccessToken");
        }

        // Errors inside setFaultPayload are only logged there, so mediate returns true even if the
        // payload could not be built.
        setFaultPayload(messageContext, errorId, errorMessage, ukErrorCode, errorData, status);

        return true;

    }

    /**
     * Sets the fault response payload and marks the message as a response.
     *
     * @param messageContext    Message Context for the incoming request
     * @param errorId           Error ID for the corresponding error
     * @param errorMessage      Error message for the response
     * @param errorCode         Error code for the response
     * @param errorData         Error details for the response
     * @param status            HTTP Status code corresponding to the response
     */
    private static void setFaultPayload(MessageContext messageContext,
                                        String errorId,
                                        String errorMessage,
                                        String errorCode,
                                        JSONArray errorData,
                                        int status) {

        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext)
                messageContext).getAxis2MessageContext();
        // These two properties are set before the 403 check, so a 403 still gets its status code
        // and content type even though it carries no body.
        axis2MessageContext.setProperty("messageType", "application/json");
        axis2MessageContext.setProperty("HTTP_SC", status);

        try {
            // 403 responses are sent without a json payload
            if (!"403 Forbidden".equals(errorCode)) {
                // The body has the shape {Id, Code, Message, Errors}, where Code is the status
                // line such as "401 Unauthorized".
                JSONObject jsonPayload = new JSONObject();

                jsonPayload.put(ERROR_ID, errorId);
                jsonPayload.put(ERROR_CODE, errorCode);
                jsonPayload.put(ERROR_MSG, errorMessage);
                jsonPayload.put(ERROR_DETAILS, errorData);

                // Replaces the current message body with the JSON text.
                JsonUtil.getNewJsonPayload(((Axis2MessageContext) messageContext).getAxis2MessageContext(),
                        jsonPayload.toString(), true, true);
                // Marking the message as a response and clearing its destination sends the fault
                // back to the caller instead of onward.
                messageContext.setResponse(true);
                messageContext.setProperty("RESPONSE", "true");
                messageContext.setTo(null);
                // Removed so the NO_ENTITY_BODY flag cannot suppress the body just written.
                axis2MessageContext.removeProperty("NO_ENTITY_BODY");
            }

        } catch (JSONException jsonException) {
            // Failures are logged and swallowed; the HTTP_SC and messageType already set still
            // stay on the context.
            log.error("Error while forming fault payload", jsonException);
        } catch (AxisFault axisFault) {
            log.error("Error while setting the json payload", axisFault);
        }

    }

    /**
     * Builds [{ErrorCode, Message, Path, Url}] with Url always empty; Path is dropped when empty.
     * For example ("", msg, "") gives [{"ErrorCode":"","Message":msg,"Url":""}].
     */
    private JSONArray getErrorData(String code, String msg, String path) {

        JSONObject errorData = new JSONObject();
        errorData.put(ERROR_ERRORCODE, code);
        errorData.put(ERROR_MSG, msg);
        if (StringUtils.isNotEmpty(path)) {
            errorData.put(ERROR_PATH, path);
        }
        errorData.put(ERROR_URL, "");
        JSONArray errors = new JSONArray();
        errors.put(errorData);
        return errors;

    }
}
