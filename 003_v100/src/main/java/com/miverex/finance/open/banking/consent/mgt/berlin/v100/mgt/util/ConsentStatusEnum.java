package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

/**
 * Berlin Group consent status codes, as stored in CONSENT_STATUS.
 */
public enum ConsentStatusEnum {

    RECEIVED("received"),
    REJECTED("rejected"),
    VALID("valid"),
    REVOKED("revokedByPsu"),
    EXPIRED("expired"),
    TERMINATED("terminatedByTpp");

    private String value;

    ConsentStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the constant with the given value, or null when no constant has it.
     *
     * @param text value
     * @return matching constant or null
     */
    public static ConsentStatusEnum fromValue(String text) {

        for (ConsentStatusEnum item : ConsentStatusEnum.values()) {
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
