/*
 * Stand-in for the host's identity framework: the servlet request of an authentication flow
 * together with the parameters the framework adds to it.
 */
package org.wso2.carbon.identity.application.authentication.framework.model;

import java.util.Map;

/**
 * The request of an authentication flow, read by parameter name.
 */
public class AuthenticationFrameworkWrapper {

    private final Map<String, String> parameters;

    /**
     * @param parameters the request's parameters by name
     */
    public AuthenticationFrameworkWrapper(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * @param name parameter name
     * @return the parameter's value, or null
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
