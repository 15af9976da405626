/*
 * Holds the claims of a software statement assertion's JSON body. Gson fills each field from the
 * member named in its @SerializedName, and the getters return what was read, without checks or
 * defaults. A claim that is absent from the JSON leaves its field null. The getters return the
 * lists themselves, not copies, so a caller that changes a list changes this statement.
 */
package com.miverex.finance.open.banking.common.util.client.registration.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class representing the body of the software statement assertion (SSA).
 */
public class SoftwareStatement {

    /**
     * The environment is kept as the SSA gives it; nothing here checks it against known
     * environment names.
     */
    @SerializedName("software_environment")
    private String softwareEnvironment;

    @SerializedName("software_jwks_endpoint")
    private String softwareJwksEndpoint;

    @SerializedName("software_jwks_revoked_endpoint")
    private String softwareJwksRevokedEndpoint;

    /**
     * Filled from the JSON array of redirect URIs; null when the SSA has no such claim.
     */
    @SerializedName("software_redirect_uris")
    private List<String> ssaRedirectURIS;

    @SerializedName("software_logo_uri")
    private String logoURI;

    @SerializedName("software_client_uri")
    private String clientURI;

    @SerializedName("software_policy_uri")
    private String policyURI;

    @SerializedName("software_tos_uri")
    private String tosURI;

    @SerializedName("software_id")
    private String softwareID;

    @SerializedName("software_client_id")
    private String softwareClientID;

    @SerializedName("software_client_name")
    private String softwareClientName;

    @SerializedName("software_client_description")
    private String softwareClientDescription;

    @SerializedName("org_id")
    private String orgID;

    @SerializedName("org_name")
    private String orgName;

    @SerializedName("software_on_behalf_of_org")
    private String softwareOnBehalfOfOrg;

    /**
     * Declared as ArrayList rather than List, so the getter returns that concrete type to callers.
     */
    @SerializedName("software_roles")
    private ArrayList<String> softwareRoles;

    public String getSoftwareEnvironment() {
        return softwareEnvironment;
    }

    public String getSoftwareJwksEndpointt() {
        return softwareJwksEndpoint;
    }

    public String getSoftwareJwksRevokedEndpoint() {
        return softwareJwksRevokedEndpoint;
    }

    /**
     * Returns the same list instance Gson built, so a caller that changes it changes this
     * statement.
     */
    public List<String> getSSARedirectURIS() {
        return ssaRedirectURIS;
    }

    public String getLogoURI() {
        return logoURI;
    }

    public String getClientURI() {
        return clientURI;
    }

    public String getPolicyURI() {
        return policyURI;
    }

    public String getTOSURI() {
        return tosURI;
    }

    public String getSoftwareID() {
        return softwareID;
    }

    public String getSoftwareClientID() {
        return softwareClientID;
    }

    public String getSoftwareClientName() {
        return softwareClientName;
    }

    public String getSoftwareClientDescription() {
        return softwareClientDescription;
    }

    public String getOrgID() {
        return orgID;
    }

    /**
     * Returns the list that was read, null when the SSA carries no roles claim.
     */
    public ArrayList<String> getSoftwareRoles() {
        return softwareRoles;
    }
}
