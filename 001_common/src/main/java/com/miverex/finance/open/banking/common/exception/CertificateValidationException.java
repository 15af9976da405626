package com.miverex.finance.open.banking.common.exception;

/**
 * Thrown when a certificate lacks the content it is validated for.
 */
public class CertificateValidationException extends Exception {

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
