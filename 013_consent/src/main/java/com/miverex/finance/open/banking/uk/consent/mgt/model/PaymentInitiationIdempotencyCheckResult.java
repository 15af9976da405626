/*
 * Idempotency check result that also carries the payment set-up response, so the new-resource flag
 * and that response travel together.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

public class PaymentInitiationIdempotencyCheckResult extends IdempotencyCheckResult {
    PaymentSetUpResponse paymentSetUpResponse;

    public PaymentSetUpResponse getPaymentSetUpResponse() {
        return paymentSetUpResponse;
    }

    public void setPaymentSetUpResponse(PaymentSetUpResponse paymentSetUpResponse) {
        this.paymentSetUpResponse = paymentSetUpResponse;
    }
}
