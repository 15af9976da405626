/*
 * Turns a raw or "Bearer"-prefixed access token into a validation request and asks the OAuth2
 * validation service held by ConsentDataHolder which client application owns it. Both public
 * getters run that validation on each call and read one field of the result.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.service;

import com.miverex.finance.open.banking.uk.consent.mgt.internal.ConsentDataHolder;

import org.wso2.carbon.identity.oauth2.dto.OAuth2ClientApplicationDTO;
import org.wso2.carbon.identity.oauth2.dto.OAuth2TokenValidationRequestDTO;

/**
 *  OAuth Token Validation Service Implementation.
 */
public class OAuthTokenValidationServiceImpl implements OAuthTokenValidationService{

    /**
     * Builds the request with token type "bearer" and sends it to the OAuth2 validation service.
     */
    private OAuth2ClientApplicationDTO getOAuth2ClientApplicationDTO(String accessToken) {

        OAuth2TokenValidationRequestDTO reqDTO = new OAuth2TokenValidationRequestDTO();
        OAuth2TokenValidationRequestDTO.OAuth2AccessToken oAuth2AccessToken =
                reqDTO.new OAuth2AccessToken();
        oAuth2AccessToken.setTokenType("bearer");
        // The prefix is stripped by plain replacement: "Bearer abc123" becomes "abc123", and a
        // value without either prefix is sent unchanged.
        if (accessToken.contains("Bearer")) {
            oAuth2AccessToken.setIdentifier(accessToken.replace("Bearer ", ""));
        } else if (accessToken.contains("bearer")) {
            oAuth2AccessToken.setIdentifier(accessToken.replace("bearer ", ""));
        } else {
            oAuth2AccessToken.setIdentifier(accessToken);
        }
        reqDTO.setAccessToken(oAuth2AccessToken);

        return ConsentDataHolder.getInstance().getOAuth2ValidationService().
                findOAuthConsumerIfTokenIsValid(reqDTO);
    }

    @Override
    public String getClientId(String accessToken) {
        OAuth2ClientApplicationDTO oAuth2ClientApplicationDTO = getOAuth2ClientApplicationDTO(accessToken);
        // Returns the owning client's consumer key from the validation result.
        return oAuth2ClientApplicationDTO.getConsumerKey();
    }

    @Override
    public String getUserId(String accessToken) {
        OAuth2ClientApplicationDTO oAuth2ClientApplicationDTO = getOAuth2ClientApplicationDTO(accessToken);
        // Returns the authorized user recorded in the token validation response nested in the
        // client application result.
        return oAuth2ClientApplicationDTO.getAccessTokenValidationResponse().getAuthorizedUser();
    }
}
