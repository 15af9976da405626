package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * The amount of a payment instruction and its currency, as sent in the request.
 */
public class PaymentRequestBodyInstructedAmount {

    private String currency = null;
    private String amount = null;
}
