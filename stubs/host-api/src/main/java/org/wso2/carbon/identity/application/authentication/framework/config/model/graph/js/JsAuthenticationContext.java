/*
 * Stand-in for the host's identity framework: the authentication context as adaptive scripts
 * see it.
 */
package org.wso2.carbon.identity.application.authentication.framework.config.model.graph.js;

import org.wso2.carbon.identity.application.authentication.framework.context.AuthenticationContext;

/**
 * Wraps an authentication context for adaptive-script functions.
 */
public class JsAuthenticationContext {

    private final AuthenticationContext wrapped;

    public JsAuthenticationContext(AuthenticationContext wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * @return the wrapped authentication context
     */
    public AuthenticationContext getWrapped() {
        return wrapped;
    }
}
