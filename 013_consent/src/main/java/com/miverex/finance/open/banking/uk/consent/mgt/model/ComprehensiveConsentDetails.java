/*
 * Gathers what is known about one consent in a single object: its id, status, client, user,
 * idempotency key, debtor account as a string, collection method, two timestamps, and up to three
 * response payloads for payment set-up, account access and funds confirmation. No code here links
 * the fields, so the caller decides which payload is filled, and the others stay null. Both
 * timestamps are cloned in their setters and getters so stored values cannot be changed through a
 * caller's reference, while the response objects are shared by reference.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.sql.Timestamp;

public class ComprehensiveConsentDetails {

    private String consentId;
    private PaymentSetUpResponse paymentSetUpResponse;
    private AccountResponseData accountResponseData;
    private FundsConfirmationResponseData fundsConfirmationResponseData;
    private Timestamp initiationTimestamp;
    private String status;
    private String clientId;
    private String idempotencyKey;
    private String userId;
    /**
     * Held as a plain String here, unlike the DebtorAccount objects used by the other consent
     * models.
     */
    private String debtorAccount;
    private Timestamp consentGivenTimeStamp;
    private String collectionMethod;

    public FundsConfirmationResponseData getFundsConfirmationResponseData() {
        return fundsConfirmationResponseData;
    }

    public void setFundsConfirmationResponseData(FundsConfirmationResponseData fundsConfirmationResponseData) {
        this.fundsConfirmationResponseData = fundsConfirmationResponseData;
    }

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentID) {
        this.consentId = consentID;
    }

    public PaymentSetUpResponse getPaymentSetUpResponse() {
        return paymentSetUpResponse;
    }

    public void setPaymentSetUpResponse(PaymentSetUpResponse paymentSetUpResponse) {
        this.paymentSetUpResponse = paymentSetUpResponse;
    }

    /**
     * Hands back a clone so a caller adjusting the returned Timestamp leaves this record's
     * initiation time unchanged; null passes through.
     */
    public Timestamp getInitiationTimestamp() {
        if (initiationTimestamp == null) {
            return null;
        }
        return (Timestamp) initiationTimestamp.clone();
    }

    /**
     * Null clears the field; any other value is copied before it is kept.
     */
    public void setInitiationTimestamp(Timestamp initiationTimestamp) {
        if (initiationTimestamp == null) {
            this.initiationTimestamp = null;
        } else {
            this.initiationTimestamp = (Timestamp)initiationTimestamp.clone();
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientID) {
        this.clientId = clientID;
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public void setIdempotencyKey(String idempotencyKey) {
        this.idempotencyKey = idempotencyKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userID) {
        this.userId = userID;
    }

    public String getDebtorAccount() {
        return debtorAccount;
    }

    public void setDebtorAccount(String debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

    /**
     * Follows the same copy-on-read rule as the initiation timestamp, applied to the time consent
     * was given.
     */
    public Timestamp getConsentGivenTimeStamp() {
        if (consentGivenTimeStamp == null) {
            return null;
        }
        return (Timestamp) consentGivenTimeStamp.clone();
    }

    public void setConsentGivenTimeStamp(Timestamp consentGivenTimeStamp) {
        if (consentGivenTimeStamp == null) {
            this.consentGivenTimeStamp = null;
        } else {
            this.consentGivenTimeStamp = (Timestamp) consentGivenTimeStamp.clone();
        }
    }

    public String getCollectionMethod() {
        return collectionMethod;
    }

    public void setCollectionMethod(String collectionMethod) {
        this.collectionMethod = collectionMethod;
    }

    /**
     * Returns the stored object itself, not a copy, so edits to it change this record.
     */
    public AccountResponseData getAccountResponseData() {
        return accountResponseData;
    }

    public void setAccountResponseData(AccountResponseData accountResponseData) {
        this.accountResponseData = accountResponseData;
    }
}
