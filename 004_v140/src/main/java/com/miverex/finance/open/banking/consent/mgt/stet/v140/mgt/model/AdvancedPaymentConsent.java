package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * The PSU's decision on a payment request: who decided, the debtor account chosen and the new
 * status code. Every field is null until set.
 */
public class AdvancedPaymentConsent {

    private String userId = null;
    private String debtorAccount = null;
    private String paymentRequestId = null;
    private String status = null;
    private String revokedBy = null;
    private String reason = null;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDebtorAccount() {
        return debtorAccount;
    }

    public void setDebtorAccount(String debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

    public String getPaymentRequestId() {
        return paymentRequestId;
    }

    public void setPaymentRequestId(String paymentRequestId) {
        this.paymentRequestId = paymentRequestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRevokedBy(String revokedBy) {
        this.revokedBy = revokedBy;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
