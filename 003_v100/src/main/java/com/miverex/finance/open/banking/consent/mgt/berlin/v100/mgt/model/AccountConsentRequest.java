/*
 * Mutable request holder that carries an AccountConsent together with the caller's identifier
 * strings and one PermissionEnum. It has only the implicit no-argument constructor, so every field
 * starts as null and is filled through setters without any checks.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

/**
 * Model for API request
 */

public class AccountConsentRequest {

    private AccountConsent accountConsent;
    private String tppUniqueId;
    private String psuId;
    private String xRequestId;
    private String psuIdType;
    private String psuCorporateId;
    private String psuCorporateIdType;
    /**
     * Holds one PermissionEnum value rather than a collection, and stays null until setPermissions
     * is called.
     */
    private PermissionEnum permissions;

    public PermissionEnum getPermissions() {
        return permissions;
    }

    public void setPermissions(PermissionEnum permissions) {
        this.permissions = permissions;
    }

    public String getXRequestId() {
        return xRequestId;
    }

    public void setXRequestId(String xRequestId) {
        this.xRequestId = xRequestId;
    }

    public String getPSUIdType() {
        return psuIdType;
    }

    public void setPSUIdType(String psuIdType) {
        this.psuIdType = psuIdType;
    }

    public String getPSUCorporateId() {
        return psuCorporateId;
    }

    public void setPSUCorporateId(String psuCorporateId) {
        this.psuCorporateId = psuCorporateId;
    }

    public String getPSUCorporateIdType() {
        return psuCorporateIdType;
    }

    public void setPSUCorporateIdType(String psuCorporateIdType) {
        this.psuCorporateIdType = psuCorporateIdType;
    }

    public AccountConsent getAccountConsent() {
        return accountConsent;
    }

    public void setAccountConsent(AccountConsent accountConsent) {
        this.accountConsent = accountConsent;
    }

    /**
     * Accessor names such as getTPPUniqueId and getPSUIdType keep their upper-case prefixes, so
     * JavaBeans introspection derives property names like TPPUniqueId rather than the field names.
     */
    public String getTPPUniqueId() {
        return tppUniqueId;
    }

    public void setTPPUniqueId(String tPPUniqueId) {
        this.tppUniqueId = tPPUniqueId;
    }

    public String getPSUId() {
        return psuId;
    }

    public void setPSUId(String pSUId) {

        this.psuId = pSUId;
    }

}
