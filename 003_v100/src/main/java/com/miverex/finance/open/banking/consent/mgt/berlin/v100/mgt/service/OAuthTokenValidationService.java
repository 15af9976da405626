package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service;

/**
 * Service layer to access OAuth token validation functionalities.
 */
public interface OAuthTokenValidationService {

    /**
     * Returns the clientId related with AccessToken.
     *
     * @param accessToken the accessToken String.
     * @return the client Id.
     */
    String getClientId(String accessToken);

    /**
     * Returns the user related with AccessToken
     *
     * @param accessToken the accessToken String.
     * @return the user Id.
     */
    String getUserId (String accessToken);
}
