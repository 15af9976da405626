/*
 * Carries the data of a funds-confirmation consent: its id, three timestamps, its status and the
 * debtor account. The setters store values as given and nothing checks how the fields relate to
 * each other.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import com.miverex.finance.open.banking.uk.consent.mgt.util.FundsConfirmationStatusEnum;

/**
 * Data section of a funds-confirmation consent response.
 */
public class FundsConfirmationResponseData {

    private String consentId;
    /**
     * All three timestamps stay unparsed strings. Nothing here checks their format or that
     * creation comes before expiration.
     */
    private String creationDateTime;
    private String statusUpdateDateTime;
    private String expirationDateTime;
    /**
     * The status is an enum whose toString gives the text form. For example, AWAITINGAUTHORISATION
     * prints as "AwaitingAuthorisation", not as the constant name.
     */
    private FundsConfirmationStatusEnum status;
    private DebtorAccount debtorAccount;

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public String getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(String creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public String getStatusUpdateDateTime() {
        return statusUpdateDateTime;
    }

    public void setStatusUpdateDateTime(String statusUpdateDateTime) {
        this.statusUpdateDateTime = statusUpdateDateTime;
    }

    public String getExpirationDateTime() {
        return expirationDateTime;
    }

    public void setExpirationDateTime(String expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    public FundsConfirmationStatusEnum getStatus() {
        return status;
    }

    public void setStatus(FundsConfirmationStatusEnum status) {
        this.status = status;
    }

    public DebtorAccount getDebtorAccount() {
        return debtorAccount;
    }

    public void setDebtorAccount(DebtorAccount debtorAccount) {
        this.debtorAccount = debtorAccount;
    }
}
