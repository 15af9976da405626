/*
 * Mutable update request carrying a TransactionStatusEnum, caller identifiers and optional
 * revocation details. All five fields start null, and the setters store values unchanged.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.TransactionStatusEnum;

public class PaymentUpdateRequestBody {

    private TransactionStatusEnum status;
    private String psuId;
    private String tppUniqueId;
    /**
     * revokedBy and reason are plain strings set independently of status. Nothing here requires
     * them for any status value or clears them when the status changes.
     */
    private String revokedBy;
    private String reason;

    public void setStatus(TransactionStatusEnum status) {
        this.status = status;
    }

    public void setPSUId(String pSUId) {
        this.psuId = pSUId;
    }

    public void setRevokedBy(String revokedBy) {
        this.revokedBy = revokedBy;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public TransactionStatusEnum getStatus() {
        return status;
    }

    public String getPSUId() {
        return psuId;
    }

    public String getRevokedBy() {
        return revokedBy;
    }

    public String getReason() {
        return reason;
    }

    public String getTPPUniqueId() {
        return tppUniqueId;
    }

    public void setTPPUniqueId(String tPPUniqueId) {
        this.tppUniqueId = tPPUniqueId;
    }
}
