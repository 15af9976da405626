/*
 * Mutable holder for a payment consent decision, with a payment id, approval, collection method,
 * user id, a debtor account and a timestamp kept as plain text that is never parsed. Setters store
 * what they are given, and because equals is not overridden, two instances are equal only when
 * they are the same object.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

public class AdvancedPaymentConsent {

    private String paymentId = null;
    private String approval = null;
    private String collectionMethod = null;
    private String timestamp = null;
    private String userId = null;
    private DebtorAccount debtorAccount = null;

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentID) {
        this.paymentId = paymentID;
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public DebtorAccount getDebtorAccount() {
        return debtorAccount;
    }

    /**
     * The DebtorAccount is kept by reference, so changes made to it after this call show through
     * getDebtorAccount.
     */
    public void setDebtorAccount(DebtorAccount debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

}
