/*
 * Mutable result holder that pairs an AccountConsent with status values, links, an access counter
 * and error details. Callers fill it with setters and read it back with getters, and no method
 * derives one field from another.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

public class AccountResource {

    private AccountConsent accountConsent;
    private String tppUniqueId;
    private String psuId;
    /**
     * Stored as a plain String with no parsing or format check here, so any text, including null,
     * is accepted.
     */
    private String lastActionDate;
    /**
     * transactionStatus and consentStatus are separate ConsentStatusEnum values, and setting one
     * never changes the other.
     */
    private ConsentStatusEnum transactionStatus;
    private ConsentStatusEnum consentStatus;
    private Links links;
    /**
     * As a primitive int it reads 0 before setAccessCount is called; the setter accepts any int,
     * negatives included, and nothing in this class increments it.
     */
    private int accessCount;
    private String errorMessage;
    /**
     * Starts false and is set independently of errorMessage, so a message can be present while the
     * flag is still false unless both setters are called.
     */
    private boolean errorStatus;
    private PermissionEnum permission;

    public AccountConsent getAccountConsent() {
        return accountConsent;
    }

    public void setAccountConsent(AccountConsent accountConsent) {
        this.accountConsent = accountConsent;
    }

    public String getLastActionDate() {
        return lastActionDate;
    }

    public void setLastActionDate(String lastActionDate) {
        this.lastActionDate = lastActionDate;
    }

    public ConsentStatusEnum getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(ConsentStatusEnum transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public ConsentStatusEnum getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatusEnum consentStatus) {
        this.consentStatus = consentStatus;
    }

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

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public int getAccessCount() {
        return accessCount;
    }

    public void setAccessCount(int accessCount) {
        this.accessCount = accessCount;
    }

    public PermissionEnum getPermission() {
        return permission;
    }

    public void setPermission(PermissionEnum permission) {
        this.permission = permission;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
    }
}
