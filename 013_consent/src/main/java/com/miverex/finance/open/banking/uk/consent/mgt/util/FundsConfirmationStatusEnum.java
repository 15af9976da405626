package com.miverex.finance.open.banking.uk.consent.mgt.util;

/**
 * Status of a funds-confirmation consent, as stored; same constants in the same order as
 * AccountStatusEnum.
 */
public enum FundsConfirmationStatusEnum {

    AUTHORISED("Authorised"),
    AWAITINGAUTHORISATION("AwaitingAuthorisation"),
    REJECTED("Rejected"),
    REVOKED("Revoked");

    private final String value;

    FundsConfirmationStatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
