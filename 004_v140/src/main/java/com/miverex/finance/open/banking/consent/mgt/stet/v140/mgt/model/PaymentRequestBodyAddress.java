/*
 * Both fields are private and have no accessors, so only reflection can set or read them.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

import java.util.List;

/**
 * A party's postal address.
 */
public class PaymentRequestBodyAddress {

    private String country = null;
    private List<String> addressLine = null;
}
