/*
 * Checked exception built on the identity framework's IdentityException. It optionally carries an
 * error code and a cause, and each constructor hands its arguments unchanged to the matching
 * parent constructor.
 */
package com.miverex.finance.open.banking.common.exception;

import org.wso2.carbon.identity.base.IdentityException;

/**
 * Consent management exception.
 */
public class ConsentMgtException extends IdentityException {

    /**
     * Code value that callers can pass as the errorCode argument.
     */
    public static final String BAD_REQUEST = "BAD_REQUEST";

    public ConsentMgtException(String message) {
        super(message);
    }

    public ConsentMgtException(String errorCode, String message) {
        super(errorCode, message);
    }

    public ConsentMgtException(String message, Throwable e) {
        super(message, e);
    }

    public ConsentMgtException(String errorCode, String message, Throwable e) {
        super(errorCode, message, e);
    }
}
