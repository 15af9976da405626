/*
 * Identifies an account in a payment request either by IBAN or by a PaymentRequestBodyId in other.
 * Both start null, and nothing here requires either to be set.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

public class PaymentRequestBodyAccount {

    private String iban = null;
    private PaymentRequestBodyId other = null;

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public PaymentRequestBodyId getOther() {
        return other;
    }

    public void setOther(PaymentRequestBodyId other) {
        this.other = other;
    }
}
