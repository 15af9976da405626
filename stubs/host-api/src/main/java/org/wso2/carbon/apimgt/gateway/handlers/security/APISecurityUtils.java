package org.wso2.carbon.apimgt.gateway.handlers.security;

import org.apache.synapse.MessageContext;

/**
 * Stand-in for the API gateway's security utility: the authentication context travels with the
 * message as a property.
 */
public class APISecurityUtils {

    private static final String API_AUTH_CONTEXT = "__API_AUTH_CONTEXT";

    /**
     * @param messageContext the message
     * @return the context the gateway's key validation set, or null
     */
    public static AuthenticationContext getAuthenticationContext(MessageContext messageContext) {
        return (AuthenticationContext) messageContext.getProperty(API_AUTH_CONTEXT);
    }

    /**
     * Called by the gateway once the caller's key is validated.
     *
     * @param messageContext the message
     * @param authContext the context
     */
    public static void setAuthenticationContext(MessageContext messageContext, AuthenticationContext authContext) {
        messageContext.setProperty(API_AUTH_CONTEXT, authContext);
    }
}
