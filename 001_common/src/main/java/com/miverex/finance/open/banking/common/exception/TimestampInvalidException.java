/*
 * Unchecked exception that keeps its message in a field, which the overridden getMessage returns
 * instead of Throwable's.
 */
package com.miverex.finance.open.banking.common.exception;

/**
 * When time stamp is invalid
 */
public class TimestampInvalidException extends RuntimeException {

    private String message;

    public TimestampInvalidException(String msg) {
        this.message = msg;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
