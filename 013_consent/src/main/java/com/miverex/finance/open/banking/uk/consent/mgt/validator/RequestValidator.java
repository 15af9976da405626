package com.miverex.finance.open.banking.uk.consent.mgt.validator;

/**
 * Request Validator interface.
 */
public interface RequestValidator {
}
