package org.wso2.carbon.identity.oauth2.dto;

/**
 * Stand-in for the token validation request: the access token to validate.
 */
public class OAuth2TokenValidationRequestDTO {

    private OAuth2AccessToken accessToken;

    public OAuth2AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(OAuth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * An access token: its type and identifier.
     */
    public class OAuth2AccessToken {

        private String tokenType;
        private String identifier;

        public void setTokenType(String tokenType) {
            this.tokenType = tokenType;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
    }
}
