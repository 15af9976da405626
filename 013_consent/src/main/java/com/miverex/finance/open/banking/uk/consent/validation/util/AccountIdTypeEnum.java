package com.miverex.finance.open.banking.uk.consent.validation.util;

/**
 * Whether the account a payment was authorised for is named by the initiation's debtor account
 * identification or by the bank's account id.
 */
public enum AccountIdTypeEnum {
    ACCOUNT_ID,
    IDENTIFICATION
}
