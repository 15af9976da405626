package com.miverex.finance.open.banking.identity.extensions.service;

import java.util.Set;

import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.model.AccessTokenDO;

/**
 * OSGi service over the identity server's OAuth2 token store.
 */
public interface Oauth2UtilService {

    /**
     * Returns the active access tokens issued to a client for a user.
     *
     * @param clientId the OAuth client id
     * @param userId   the user the tokens were issued for
     * @return the tokens, empty when there are none
     * @throws IdentityOAuth2Exception when the token store cannot be read
     */
    Set<AccessTokenDO> getAccessTokenByUser(String clientId, String userId) throws IdentityOAuth2Exception;

    /**
     * Revokes an access token.
     *
     * @param accessTokenDO a token returned by {@link #getAccessTokenByUser(String, String)}
     * @throws IdentityOAuth2Exception when the token cannot be revoked
     */
    void revokeAccessToken(AccessTokenDO accessTokenDO) throws IdentityOAuth2Exception;
}
