package com.miverex.finance.open.banking.common.exception;

/**
 * Thrown when a request payload breaks the specification's rules.
 */
public class InvalidPayloadException extends RuntimeException {

    public InvalidPayloadException(String message) {
        super(message);
    }
}
