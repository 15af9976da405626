package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util;

/**
 * ISO 20022 status code of a payment request, as stored in STET_PAYMENT_CONSENT.CONSENT_STATUS.
 */
public enum PaymentInformationStatusEnum {

    /**
     * Received: the request is stored and waits for the PSU.
     */
    RCVD("RCVD"),

    /**
     * Accepted by the PSU.
     */
    ACCP("ACCP"),

    /**
     * Rejected, by the PSU or because every instruction was cancelled.
     */
    RJCT("RJCT");

    private String value;

    PaymentInformationStatusEnum(String value) {

        this.value = value;
    }

    /**
     * Finds the constant for a stored or received code.
     *
     * @param text textual representation of the value
     * @return corresponding enumeration value, or null when the code is unknown
     */
    public static PaymentInformationStatusEnum fromValue(String text) {

        for (PaymentInformationStatusEnum status : PaymentInformationStatusEnum.values()) {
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
