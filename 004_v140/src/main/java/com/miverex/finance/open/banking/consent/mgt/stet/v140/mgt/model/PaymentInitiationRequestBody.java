package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * Adds no fields and inherits everything from PaymentRequestBody.
 */
public class PaymentInitiationRequestBody extends PaymentRequestBody {

    /**
     * The body of a payment initiation request.
     */
}
