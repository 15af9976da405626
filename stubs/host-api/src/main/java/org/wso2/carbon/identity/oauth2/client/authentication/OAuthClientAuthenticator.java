package org.wso2.carbon.identity.oauth2.client.authentication;

import org.wso2.carbon.identity.oauth2.bean.OAuthClientAuthnContext;

import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the identity server's OAuth client authenticator, the service its token endpoint
 * asks to authenticate the client of a token request.
 */
public interface OAuthClientAuthenticator {

    /**
     * @param request the token request
     * @param bodyParams the request's body parameters
     * @param context the client authentication context
     * @return whether the client is authenticated
     * @throws OAuthClientAuthnException when authentication can't be done
     */
    boolean authenticateClient(HttpServletRequest request, Map<String, List> bodyParams,
                               OAuthClientAuthnContext context) throws OAuthClientAuthnException;

    /**
     * @param request the token request
     * @param bodyParams the request's body parameters
     * @param context the client authentication context
     * @return whether this authenticator applies to the request
     */
    boolean canAuthenticate(HttpServletRequest request, Map<String, List> bodyParams,
                            OAuthClientAuthnContext context);

    /**
     * @param request the token request
     * @param bodyParams the request's body parameters
     * @param context the client authentication context
     * @return the client id of the request
     * @throws OAuthClientAuthnException when it can't be read
     */
    String getClientId(HttpServletRequest request, Map<String, List> bodyParams,
                       OAuthClientAuthnContext context) throws OAuthClientAuthnException;
}
