package com.miverex.finance.open.banking.common.exception;

/**
 * Thrown when a request asks for formats that are not supported.
 */
public class RequestedFormatsInvalidException extends RuntimeException {

    public RequestedFormatsInvalidException(String message) {
        super(message);
    }
}
