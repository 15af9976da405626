package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 reason code stored with a revocation of a payment request or instruction.
 */
public enum StatusReasonInformationEnum {

    /**
     * Order cancelled by the TPP.
     */
    DS02("DS02"),

    /**
     * Cancelled or rejected by the customer (PSU).
     */
    CUST("CUST");

    private String value;

    StatusReasonInformationEnum(String value) {

        this.value = value;
    }

    /**
     * Finds the constant for a stored or received code.
     *
     * @param text textual representation of the value
     * @return corresponding enumeration value, or null when the code is unknown
     */
    public static StatusReasonInformationEnum fromValue(String text) {

        for (StatusReasonInformationEnum status : StatusReasonInformationEnum.values()) {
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
