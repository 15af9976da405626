package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.AuthenticationTypeEnum;

/**
 * Describes one SCA method. PaymentSetupResponse uses it both for the offered list and for the
 * chosen method. All fields start null.
 */
public class Authentication {
    /**
     * Type of the authentication method
     */
    private AuthenticationTypeEnum authenticationType = null;
    /**
     * This data element might be provided if applicable.
     */
    private String authenticationMethodId = null;
    /**
     * Name of the authentication method defined by the PSU in the Online Banking frontend
     */
    private String name = null;
    /**
     * Detailed information about the SCA method for the PSU
     */
    private String explanation = null;
    /**
     * Type of the authentication method
     *
     * @return authenticationType
     **/

    public AuthenticationTypeEnum getAuthenticationType() {
        // Returns null until setAuthenticationType is called.
        return authenticationType;
    }

    /**
     * @return authenticationMethodId
     **/
    public String getAuthenticationMethodId() {
        // May be null. The setter stores any string as given, including an empty one.
        return authenticationMethodId;
    }

    /**
     * Name of the authentication method defined by the PSU in the Online Banking frontend
     *
     * @return name
     **/


    public String getName() {
        // Display text as given. No length or content check is applied.
        return name;
    }

    /**
     * Detailed information about the SCA method for the PSU
     *
     * @return explanation
     **/


    public String getExplanation() {
        return explanation;
    }

    /**
     * Type of the authentication method
     *
     * @param authenticationType Value of Authentication type
     **/
    public void setAuthenticationType(AuthenticationTypeEnum authenticationType) {

        // Null is accepted and clears a type set earlier.
        this.authenticationType = authenticationType;
    }

    /**
     * @param authenticationMethodId Value of Authentication method ID
     **/
    public void setAuthenticationMethodId(String authenticationMethodId) {

        this.authenticationMethodId = authenticationMethodId;
    }

    /**
     * Name of the authentication method defined by the PSU in the Online Banking frontend
     *
     * @param name Value of Authentication Name
     **/
    public void setName(String name) {

        this.name = name;
    }

    /**
     * Detailed information about the SCA method for the PSU
     *
     * @param explanation Value of explanation
     **/
    public void setExplanation(String explanation) {

        this.explanation = explanation;
    }
}
