/*
 * No message reaches RuntimeException; getMessage is overridden to return the field set by the
 * constructor.
 */
package com.miverex.finance.open.banking.common.exception;

public class InvalidStatusException extends RuntimeException {
    private String message;

    public InvalidStatusException(String msg) {
        this.message = msg;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
