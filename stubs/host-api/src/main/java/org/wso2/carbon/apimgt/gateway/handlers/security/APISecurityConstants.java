package org.wso2.carbon.apimgt.gateway.handlers.security;

/**
 * Stand-in for the API gateway's security error codes and their descriptions.
 */
public class APISecurityConstants {

    public static final int API_AUTH_GENERAL_ERROR = 900900;
    public static final int API_AUTH_INVALID_CREDENTIALS = 900901;
    public static final int API_AUTH_MISSING_CREDENTIALS = 900902;
    public static final int API_AUTH_FORBIDDEN = 900906;

    /**
     * @param errorCode the failure's code
     * @param message the failure's message
     * @return a description of the failure for the client
     */
    public static String getFailureMessageDetailDescription(int errorCode, String message) {
        switch (errorCode) {
            case API_AUTH_MISSING_CREDENTIALS:
                return "The request carries no access token in its Authorization header";
            case API_AUTH_INVALID_CREDENTIALS:
                return "The access token sent is not valid for this API";
            case API_AUTH_FORBIDDEN:
                return "The access token does not allow this resource";
            default:
                return message;
        }
    }
}
