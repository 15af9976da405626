/*
 * Stand-in for the host's identity framework: the state of one authentication flow.
 */
package org.wso2.carbon.identity.application.authentication.framework.context;

import java.util.HashMap;
import java.util.Map;

import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;

/**
 * The state of one authentication flow: the query string of the authorize request, the
 * authenticator at work, the last user authenticated and the flow's parameters.
 */
public class AuthenticationContext {

    private String queryParams;
    private String currentAuthenticator;
    private AuthenticatedUser lastAuthenticatedUser;
    private final Map<String, Object> parameters = new HashMap<>();

    /**
     * @return the query string of the request that started the flow
     */
    public String getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(String queryParams) {
        this.queryParams = queryParams;
    }

    /**
     * @return the name of the authenticator of the current step
     */
    public String getCurrentAuthenticator() {
        return currentAuthenticator;
    }

    public void setCurrentAuthenticator(String currentAuthenticator) {
        this.currentAuthenticator = currentAuthenticator;
    }

    /**
     * @return the user of the last successful step
     */
    public AuthenticatedUser getLastAuthenticatedUser() {
        return lastAuthenticatedUser;
    }

    public void setLastAuthenticatedUser(AuthenticatedUser lastAuthenticatedUser) {
        this.lastAuthenticatedUser = lastAuthenticatedUser;
    }

    /**
     * @return the flow's parameters by name
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * @param key parameter name
     * @return the parameter, or null
     */
    public Object getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * @param key   parameter name
     * @param value parameter value
     */
    public void addParameter(String key, Object value) {
        parameters.put(key, value);
    }
}
