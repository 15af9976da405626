/*
 * Plain model for one funds-confirmation consent decision, holding the consent, user and account
 * ids, an approval and a collection method as strings, and a timestamp. The timestamp is copied on
 * the way in and on the way out, so a Timestamp handed to or taken from the object can be changed
 * without altering the stored value. equals and hashCode both use all six fields, so equal objects
 * always hash alike and work as set members or map keys.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.sql.Timestamp;
import java.util.Objects;

public class AdvancedFundsConfirmationConsent {
    private String consentId = null;
    private String approval = null;
    private String collectionMethod = null;
    private Timestamp timestamp = null;
    private String userId = null;
    private String accountId = null;

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountIds) {
        this.accountId = accountIds;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getCollectionMethod() {
        return collectionMethod;
    }

    public void setCollectionMethod(String collectionMethod) {
        this.collectionMethod = collectionMethod;
    }

    /**
     * Returns a clone, not the stored instance; null is passed back as is because clone cannot be
     * called on it.
     */
    public Timestamp getTimestamp() {
        if (timestamp == null) {
            return null;
        }
        return (Timestamp) timestamp.clone();
    }

    /**
     * Stores a clone of the argument, so a later setTime or setNanos on the caller's object has no
     * effect here.
     */
    public void setTimestamp(Timestamp timestamp) {
        if (timestamp == null) {
            this.timestamp = null;
        } else {
            this.timestamp = (Timestamp) timestamp.clone();
        }
    }

    @Override
    public String toString() {
        return "AdvancedFundsConfirmationConsent{" +
                "consentId='" + consentId + '\'' +
                ", approval='" + approval + '\'' +
                ", collectionMethod='" + collectionMethod + '\'' +
                ", timestamp=" + timestamp +
                ", userId='" + userId + '\'' +
                ", accountId='" + accountId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals an instance of
        // this exact class.
        if (o == null || getClass() != o.getClass()) return false;
        AdvancedFundsConfirmationConsent that = (AdvancedFundsConfirmationConsent) o;
        return Objects.equals(consentId, that.consentId) &&
                Objects.equals(approval, that.approval) &&
                Objects.equals(collectionMethod, that.collectionMethod) &&
                Objects.equals(timestamp, that.timestamp) &&
                Objects.equals(userId, that.userId) &&
                Objects.equals(accountId, that.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(consentId, approval, collectionMethod, timestamp, userId, accountId);
    }

}
