/*
 * Stand-in for the identity server extension that serves Oauth2UtilService (an OSGi service of a
 * bundle not in this project): the user's access tokens for a client, and their revocation, over
 * the host's token store.
 */
package standin.host;

import com.miverex.finance.open.banking.identity.extensions.service.Oauth2UtilService;

import java.util.Set;
import java.util.stream.Collectors;

import org.wso2.carbon.identity.oauth2.OAuth2TokenValidationService;
import org.wso2.carbon.identity.oauth2.model.AccessTokenDO;

/**
 * Reads and revokes the tokens of the host's token service.
 */
class Oauth2Utils implements Oauth2UtilService {

    private final OAuth2TokenValidationService tokens;

    Oauth2Utils(OAuth2TokenValidationService tokens) {
        this.tokens = tokens;
    }

    @Override
    public Set<AccessTokenDO> getAccessTokenByUser(String clientId, String userId) {
        return tokens.issuedTokens(clientId, userId).stream().map(AccessTokenDO::new).collect(Collectors.toSet());
    }

    @Override
    public void revokeAccessToken(AccessTokenDO accessTokenDO) {
        tokens.revokeToken(accessTokenDO.getAccessToken());
    }
}
