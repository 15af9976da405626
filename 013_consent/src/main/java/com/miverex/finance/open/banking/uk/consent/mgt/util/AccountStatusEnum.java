/*
 * Lists four account-access consent statuses, each with a display text that toString returns in
 * place of the constant name.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.util;

/**
 * Status of an account-access consent, as stored.
 */
public enum AccountStatusEnum {

    AUTHORISED("Authorised"),
    AWAITINGAUTHORISATION("AwaitingAuthorisation"),
    REJECTED("Rejected"),
    REVOKED("Revoked");

    private final String value;

    AccountStatusEnum(String value) {
        this.value = value;
    }

    /**
     * There is no fromValue here. Enum.valueOf needs the constant name, such as
     * "AWAITINGAUTHORISATION", and throws IllegalArgumentException for "AwaitingAuthorisation".
     */
    @Override
    public String toString() {
        return value;
    }
}
