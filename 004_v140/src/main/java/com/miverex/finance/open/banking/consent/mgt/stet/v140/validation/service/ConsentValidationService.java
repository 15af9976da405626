/*
 * Defines how to decide whether a third party may read an account: the answer is a response
 * holding the decision and the matching consent, or a consent-management exception.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.model.AccountConsentValidationResponse;

public interface ConsentValidationService {

    AccountConsentValidationResponse validateAccountRetrieval(
            AccountConsentValidationRequest accountConsentValidationRequest) throws ConsentMgtException;
}
