package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

/**
 * Payment transaction status codes (ISO 20022), as stored in TRANSACTION_STATUS.
 */
public enum TransactionStatusEnum {

    ACCP("ACCP"),
    ACSC("ACSC"),
    ACSP("ACSP"),
    ACTC("ACTC"),
    ACWC("ACWC"),
    ACWP("ACWP"),
    RCVD("RCVD"),
    PDNG("PDNG"),
    RJCT("RJCT"),
    CANC("CANC");

    private String value;

    TransactionStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the constant with the given value, or null when no constant has it.
     *
     * @param text value
     * @return matching constant or null
     */
    public static TransactionStatusEnum fromValue(String text) {

        for (TransactionStatusEnum item : TransactionStatusEnum.values()) {
            if (item.value.equals(text)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
