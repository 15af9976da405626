/*
 * Checked exception for payment file failures, always built with a message and a cause.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator.util;

/**
 * Payment file exception.
 */
public class PaymentFileException extends Exception {
    public PaymentFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
