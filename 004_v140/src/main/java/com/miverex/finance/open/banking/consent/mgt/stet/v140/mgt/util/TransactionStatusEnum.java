package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 status code of one payment instruction, as stored in STET_PAYMENT_INSTRUCTION.INSTRUCTION_STATUS.
 */
public enum TransactionStatusEnum {

    /**
     * Pending: the instruction waits for the PSU's consent.
     */
    PDNG("PDNG"),

    /**
     * Accepted, settlement in process.
     */
    ACSP("ACSP"),

    /**
     * Rejected or cancelled.
     */
    RJCT("RJCT");

    private String value;

    TransactionStatusEnum(String value) {

        this.value = value;
    }

    /**
     * Finds the constant for a stored or received code.
     *
     * @param text textual representation of the value
     * @return corresponding enumeration value, or null when the code is unknown
     */
    public static TransactionStatusEnum fromValue(String text) {

        for (TransactionStatusEnum status : TransactionStatusEnum.values()) {
            if (String.valueOf(status.value).equals(text)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Represents the value of the enumeration as it is stored.
     *
     * @return the string representation of the enumeration
     */
    @Override
    public String toString() {

        return String.valueOf(value);
    }
}
