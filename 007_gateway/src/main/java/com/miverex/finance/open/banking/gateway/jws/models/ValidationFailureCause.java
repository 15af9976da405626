/*
 * Pairs each JWS validation failure with a response message and an HTTP status code: 500 when the
 * JWS cannot be processed, 400 when its signature is invalid.
 */
package com.miverex.finance.open.banking.gateway.jws.models;

/**
 * This models the validation failure while executing JWS validation.
 * */
public enum ValidationFailureCause {
    INTERNAL_SERVER_ERROR("Internal Server Error, Unable to process JWS", 500),
    INVALID_SIGNATURE("Invalid JWS, Signature", 400);

    private String message;
    private int code;

    ValidationFailureCause(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
