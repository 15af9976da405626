package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * The identifiers of one payment instruction. The end-to-end id is the instruction's key.
 */
public class PaymentRequestBodyPaymentId {

    private String instructionId = null;
    private String endToEndId = null;

    public String getEndToEndId() {
        return endToEndId;
    }
}
