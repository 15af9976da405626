package org.wso2.carbon.identity.oauth2.model;

/**
 * Stand-in for the identity server's access token record.
 */
public class AccessTokenDO {

    private final String accessToken;

    public AccessTokenDO(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
