package org.wso2.carbon.identity.oauth2.dto;

/**
 * Stand-in for the token validation response: validity and the authorised user.
 */
public class OAuth2TokenValidationResponseDTO {

    private boolean valid;
    private String authorizedUser;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getAuthorizedUser() {
        return authorizedUser;
    }

    public void setAuthorizedUser(String authorizedUser) {
        this.authorizedUser = authorizedUser;
    }
}
