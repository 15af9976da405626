package com.miverex.finance.open.banking.management.information.reporting.common.model;

/**
 * Request types reported for an authentication, as named by the scope of its request object.
 */
public enum RequestTypeEnum {

    ACCOUNTS("accounts"),
    PAYMENTS("payments"),
    FUNDS_CONFIRMATIONS("fundsconfirmations");

    private String value;

    RequestTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Gives the request type named by a scope token.
     *
     * @param text scope token
     * @return the request type value, or null when the token names no request type
     */
    public static String fromValue(String text) {

        for (RequestTypeEnum requestType : RequestTypeEnum.values()) {
            if (requestType.value.equals(text)) {
                return requestType.value;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
