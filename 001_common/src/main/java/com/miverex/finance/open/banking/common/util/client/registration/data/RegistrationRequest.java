/*
 * Holds the fields of a dynamic client registration request as Gson maps them from JSON: annotated
 * fields take snake_case keys such as redirect_uris, and the rest take their own field names. Gson
 * fills the fields directly rather than through the setters, whose snake_case names mirror the
 * keys for code that builds a request by hand; the getters return the stored values, lists
 * included, without copying.
 */
package com.miverex.finance.open.banking.common.util.client.registration.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model class representing the DCR request.
 */
public class RegistrationRequest {
    /**
     * Unannotated claims use the field name as key; iat and exp are kept as strings, and Gson
     * reads a JSON number here as its text, so 1000 arrives as the string 1000 and must be parsed
     * before any time comparison.
     */
    private String iss;
    private String iat;
    private String aud;
    private String exp;
    private String jti;

    /**
     * Multi-valued keys are lists, so a JSON string in place of an array fails deserialization.
     */
    @SerializedName("redirect_uris")
    private ArrayList<String> redirectURIS;

    @SerializedName("token_endpoint_auth_method")
    private String tokenEndpointAuthMethod;

    @SerializedName("grant_types")
    private ArrayList<String> grantTypes;

    @SerializedName("response_types")
    private ArrayList<String> responseTypes;

    @SerializedName("software_id")
    private String softwareID;

    /**
     * Scope is read as a JSON array of names, not as a single space-separated string.
     */
    private ArrayList<String> scope;

    @SerializedName("software_statement")
    private String softwareStatement;

    @SerializedName("application_type")
    private String applicationType;

    @SerializedName("id_token_signed_response_alg")
    private String idTokenSignedResponseAlg;

    @SerializedName("request_object_signing_alg")
    private String requestObjectSigningAlg;

    public void setExp(String exp) {
        this.exp = exp;
    }

    public void setJti(String jti) {
        this.jti = jti;
    }

    public void setRedirect_uris(ArrayList<String> redirectURIS) {
        this.redirectURIS = redirectURIS;
    }

    public void setToken_endpoint_auth_method(String tokenEndpointAuthMethod) {
        this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
    }

    public void setGrant_types(ArrayList<String> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public void setResponse_types(ArrayList<String> responseTypes) {
        this.responseTypes = responseTypes;
    }

    public void setSoftware_id(String softwareID) {
        this.softwareID = softwareID;
    }

    public void setScope(ArrayList<String> scope) {
        this.scope = scope;
    }

    public void setSoftware_statement(String softwareStatement) {
        this.softwareStatement = softwareStatement;
    }

    public void setApplication_type(String applicationType) {
        this.applicationType = applicationType;
    }

    public void setId_token_signed_response_alg(String idTokenSignedResponseAlg) {
        this.idTokenSignedResponseAlg = idTokenSignedResponseAlg;
    }

    public void setRequest_object_signing_alg(String requestObjectSigningAlg) {
        this.requestObjectSigningAlg = requestObjectSigningAlg;
    }

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public String getIat() {
        return iat;
    }

    public void setIat(String iat) {
        this.iat = iat;
    }

    public String getAud() {
        return aud;
    }

    public void setAud(String aud) {
        this.aud = aud;
    }

    public String getExp() {
        return exp;
    }

    public String getJti() {
        return jti;
    }

    public String getTokenEndpointAuthMethod() {
        return tokenEndpointAuthMethod;
    }

    public ArrayList<String> getGrantTypes() {
        return grantTypes;
    }

    public ArrayList<String> getResponseType() {
        return responseTypes;
    }

    public String getSoftwareID() {
        return softwareID;
    }

    public ArrayList<String> getScope() {
        return scope;
    }

    public String getSoftwareStatement() {
        return softwareStatement;
    }

    public String getApplicationType() {
        return applicationType;
    }

    /**
     * Returns the value mapped from id_token_signed_response_alg; null means the key was absent
     * from the JSON.
     */
    public String getIdTokenSignedResponseAlgg() {
        return idTokenSignedResponseAlg;
    }

    public String getRequestObjectSigningAlg() {
        return requestObjectSigningAlg;
    }

    /**
     * A null result means redirect_uris was absent, while an empty list means it was sent as an
     * empty array, the two cases that REDIRECT_URIS_NULL and REDIRECT_URIS_EMPTY in ErrorMessages
     * describe.
     */
    public ArrayList<String> getRedirectURIS() {
        return redirectURIS;
    }
}
