/*
 * Holds a user's authorisation of an account-access consent: the consent id, the bound account
 * ids, the approval, the collection method, the user and a timestamp. Each field is set on its
 * own, with no checks.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.sql.Timestamp;
import java.util.List;

/**
 * The user's authorisation of an account-access consent: the accounts bound to it.
 */
public class AdvancedAccountConsent {

    /**
     * Id of the account-access consent being authorised.
     */
    private String accountConsentID;
    /**
     * Accounts bound by this authorisation; the list is stored as given, not copied.
     */
    private List<String> accountIds;
    /**
     * The approval as free text; this class places no limit on its values.
     */
    private String approval;
    private String collectionMethod;
    private String userId;
    /**
     * A java.sql.Timestamp, so it maps directly to a database timestamp column. It is stored as
     * the same object, and Timestamp can be changed in place.
     */
    private Timestamp timestamp;

    public String getAccountConsentID() {
        return accountConsentID;
    }

    public void setAccountConsentID(String accountConsentID) {
        this.accountConsentID = accountConsentID;
    }

    public List<String> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<String> accountIds) {
        this.accountIds = accountIds;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
