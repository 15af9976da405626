package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Payment consent request as the TPP sent it; stored as JSON and read back as a PaymentSetUpResponse,
 * so the field names are shared.
 */
public class PaymentConsentRequest {

    private ResponseData data;
    private Risk risk;
    private String paymentType;

    public ResponseData getData() {
        return data;
    }

    public void setData(ResponseData data) {
        this.data = data;
    }

    public Risk getRisk() {
        return risk;
    }

    public void setRisk(Risk risk) {
        this.risk = risk;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }
}
