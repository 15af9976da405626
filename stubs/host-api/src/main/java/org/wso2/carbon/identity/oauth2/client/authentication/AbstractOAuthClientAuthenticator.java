package org.wso2.carbon.identity.oauth2.client.authentication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the identity server's base class of OAuth client authenticators.
 */
public abstract class AbstractOAuthClientAuthenticator implements OAuthClientAuthenticator {

    /**
     * @param bodyParams body parameters, each with its list of values
     * @return each parameter with its first value
     */
    protected Map<String, String> getBodyParameters(Map<String, List> bodyParams) {
        Map<String, String> parameters = new HashMap<>();
        bodyParams.forEach((name, values) -> {
            if (values != null && !values.isEmpty()) {
                parameters.put(name, String.valueOf(values.get(0)));
            }
        });
        return parameters;
    }
}
