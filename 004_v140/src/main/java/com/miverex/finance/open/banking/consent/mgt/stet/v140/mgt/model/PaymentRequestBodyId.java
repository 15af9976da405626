package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * The identification of a party or an account in a payment request, in the same form as
 * {@link GenericIdentification}.
 */
public class PaymentRequestBodyId extends GenericIdentification {
}
