package com.miverex.finance.open.banking.common.exception;

/**
 * Checked exception of the open banking components.
 */
public class OpenBankingException extends Exception {

    public OpenBankingException(String message) {
        super(message);
    }

    public OpenBankingException(String message, Throwable cause) {
        super(message, cause);
    }
}
