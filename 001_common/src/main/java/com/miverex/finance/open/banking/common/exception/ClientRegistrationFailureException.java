/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package com.miverex.finance.open.banking.common.exception;

/**
 * Client Registration Exception
 */
public class ClientRegistrationFailureException extends Exception {
    public ClientRegistrationFailureException(String message) {
        super(message);
    }
}
