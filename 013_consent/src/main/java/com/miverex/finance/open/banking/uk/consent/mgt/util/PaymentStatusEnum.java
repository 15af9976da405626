package com.miverex.finance.open.banking.uk.consent.mgt.util;

/**
 * Status of a payment consent, as stored.
 */
public enum PaymentStatusEnum {

    ACCEPTED_TECHNICAL_VALIDATION("AcceptedTechnicalValidation"),
    AWAITING_AUTHORIZATION("AwaitingAuthorisation"),
    AWAITING_UPLOAD("AwaitingUpload"),
    ACCEPTED_CUSTOMER_PROFILE("AcceptedCustomerProfile"),
    AUTHORIZED("Authorised"),
    CONSUMED("Consumed"),
    REJECTED("Rejected");

    private final String value;

    PaymentStatusEnum(String value) {
        this.value = value;
    }

    /**
     * @param text the value as stored or sent
     * @return the constant with exactly that value, or null when there is none
     */
    public static PaymentStatusEnum fromValue(String text) {
        for (PaymentStatusEnum constant : PaymentStatusEnum.values()) {
            if (constant.value.equals(text)) {
                return constant;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
