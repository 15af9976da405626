package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Funds-confirmation consent request as the TPP sent it; stored as JSON.
 */
public class FundsConfirmationConsentRequest {

    private FundsConfirmationData data;

    public FundsConfirmationData getData() {
        return data;
    }

    public void setData(FundsConfirmationData data) {
        this.data = data;
    }
}
