package org.wso2.carbon.identity.oauth2.bean;

/**
 * Stand-in for the identity server's client authentication context of a token request.
 */
public class OAuthClientAuthnContext {

    private String clientId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
