/*
 * Resolves the client application behind an OAuth2 access token: a validation request is built
 * with the token and handed to the OAuth2 validation service held by ConsentDataHolder. Both
 * public lookups repeat that call on each invocation and each reads one field of the returned DTO.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.internal.ConsentDataHolder;

import org.wso2.carbon.identity.oauth2.dto.OAuth2ClientApplicationDTO;
import org.wso2.carbon.identity.oauth2.dto.OAuth2TokenValidationRequestDTO;

public class OAuthTokenValidationServiceImpl implements OAuthTokenValidationService {

    private String clientId;
    private String userId;

    private OAuth2ClientApplicationDTO getOAuth2ClientApplicationDTO(String accessToken) {
        OAuth2TokenValidationRequestDTO reqDTO = new OAuth2TokenValidationRequestDTO();

        OAuth2TokenValidationRequestDTO.OAuth2AccessToken oAuth2AccessToken =
                reqDTO.new OAuth2AccessToken();

        oAuth2AccessToken.setTokenType("bearer");

        // Removes the scheme by replacing every "Bearer " (or, failing that, every "bearer ") with
        // nothing, so "Bearer abc" becomes "abc"; a bare token is used as is.
        if (accessToken.contains("Bearer")) {
            oAuth2AccessToken.setIdentifier(accessToken.replace("Bearer ", ""));
        } else if (accessToken.contains("bearer")) {
            oAuth2AccessToken.setIdentifier(accessToken.replace("bearer ", ""));
        } else {
            oAuth2AccessToken.setIdentifier(accessToken);
        }
        reqDTO.setAccessToken(oAuth2AccessToken);
        return ConsentDataHolder.getInstance().getOAuth2ValidationService().findOAuthConsumerIfTokenIsValid(reqDTO);

    }

    @Override
    public String getClientId(String accessToken){
        OAuth2ClientApplicationDTO oAuth2ClientApplicationDTO = getOAuth2ClientApplicationDTO(accessToken);
        return oAuth2ClientApplicationDTO.getConsumerKey();
    }

    @Override
    public String getUserId(String accessToken) {
        OAuth2ClientApplicationDTO oAuth2ClientApplicationDTO = getOAuth2ClientApplicationDTO(accessToken);
        return oAuth2ClientApplicationDTO.getAccessTokenValidationResponse().getAuthorizedUser();
    }
}
