package org.wso2.carbon.identity.oauth2.dto;

/**
 * Stand-in for the client application of a validated token: its consumer key and the validation
 * response.
 */
public class OAuth2ClientApplicationDTO {

    private String consumerKey;
    private OAuth2TokenValidationResponseDTO accessTokenValidationResponse;

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public OAuth2TokenValidationResponseDTO getAccessTokenValidationResponse() {
        return accessTokenValidationResponse;
    }

    public void setAccessTokenValidationResponse(OAuth2TokenValidationResponseDTO response) {
        this.accessTokenValidationResponse = response;
    }
}
