package com.miverex.finance.open.banking.uk.consent.mgt.service;

/**
 * Interface for OAuthTokenValidationService.
 */

public interface OAuthTokenValidationService {
    /**
     * Get Client Id.
     * @param accessToken access token
     * @return clientId
     */
    String getClientId(String accessToken);

    /**
     * Get User Id.
     * @param accessToken access token
     * @return UserId
     */
    String getUserId(String accessToken);
}
