/*
 * Wraps identity-layer failures in the shared open banking exception type, with or without an
 * underlying cause, so callers can catch either type.
 */
package com.miverex.finance.open.banking.common.identity.exceptions;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;

/**
 * Open banking identity exceptions.
 */
public class OpenBankingIdentityException extends OpenBankingException {

    public OpenBankingIdentityException(String message) {

        super(message);
    }

    public OpenBankingIdentityException(String message, Throwable e) {

        super(message, e);
    }
}
