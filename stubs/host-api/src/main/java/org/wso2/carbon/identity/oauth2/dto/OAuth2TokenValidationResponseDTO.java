package org.wso2.carbon.identity.oauth2.dto;

/**
 * Stand-in for the token validation response: the authorised user.
 */
public class OAuth2TokenValidationResponseDTO {

    private String authorizedUser;

    public String getAuthorizedUser() {
        return authorizedUser;
    }

    public void setAuthorizedUser(String authorizedUser) {
        this.authorizedUser = authorizedUser;
    }
}
