/*
 * Checked exception built on IdentityException that passes an optional error code and cause up to
 * the parent. The four string constants supply code values that callers can hand to the
 * code-taking constructors.
 */
package com.miverex.finance.open.banking.common.exception;

import org.wso2.carbon.identity.base.IdentityException;

/**
 * Dynamic client registration exception.
 */
public class DynamicClientRegistrationException extends IdentityException {

    /**
     * Each constant's value equals its own name, so a code read back from the exception can be
     * matched against these fields by string comparison.
     */
    public static final String BAD_REQUEST = "BAD_REQUEST";
    public static final String INVALID_SOFTWARE_STATEMENT = "INVALID_SOFTWARE_STATEMENT";
    public static final String INVALID_SIGNING_AUTHORITY = "INVALID_SIGNING_AUTHORITY";
    public static final String ISS_MISMATCH = "ISS_MISMATCH";

    public DynamicClientRegistrationException(String message) {
        super(message);
    }

    public DynamicClientRegistrationException(String errorCode, String message) {
        super(errorCode, message);
    }

    public DynamicClientRegistrationException(String message, Throwable e) {
        super(message, e);
    }

    public DynamicClientRegistrationException(String errorCode, String message, Throwable e) {
        super(errorCode, message, e);
    }
}
