package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

/**
 * The financial institution serving a party, identified by its BIC.
 */
public class PaymentRequestBodyAgent {

    private String bicFi = null;
}
