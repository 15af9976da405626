/*
 * Declares the validation checks run when a consented resource is accessed: account data
 * retrieval, funds confirmation retrieval, payment submission and retrieval of a submitted
 * payment. Each method takes a request model, returns a response model and may throw
 * ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.validation.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.AccountConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.FundsConfirmationConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.FundsConfirmationConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentRetrievalValidationRequest;

/**
 * Service class for the Consent Retrieval Endpoint Validation.
 */
public interface ConsentValidationService {
    /**
     * Unlike the other methods, this one also takes the requested resource URL alongside the
     * request model.
     */
    AccountConsentValidationResponse validateAccountRetrieval(AccountConsentValidationRequest requestDTO,
                                                              String resourceUrl) throws ConsentMgtException;

    PaymentConsentValidationResponse validatePaymentSubmission(PaymentConsentValidationRequest requestDTO)
            throws ConsentMgtException;

    FundsConfirmationConsentValidationResponse validateFundsConfirmationRetrieval(
        FundsConfirmationConsentValidationRequest requestDTO) throws ConsentMgtException;

    /**
     * Payment submission and retrieval of a submitted payment share
     * PaymentConsentValidationResponse, so callers read both outcomes the same way.
     */
    PaymentConsentValidationResponse validatePaymentSubmissionRetrieval(PaymentRetrievalValidationRequest requestDTO)
            throws ConsentMgtException;
}
