/*
 * Contract for checking whether a request may retrieve accounts under a stored consent, returning
 * the verdict with the permitted account details.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationResponse;

/**
 * Consent Validation Service Interface.
 */

public interface ConsentValidationService {


    /**
     * In the implementation, requestType "single" or "bulk" selects the handling.
     */
    AccountConsentValidationResponse validateAccountRetrieval(AccountConsentValidationRequest validationRequest,
                                                              String requestType) throws ConsentMgtException;

}
