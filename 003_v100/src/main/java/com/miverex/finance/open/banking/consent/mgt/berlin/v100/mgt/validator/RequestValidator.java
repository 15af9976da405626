package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.validator;

/**
 * Request body Validation interface.
 *
 */
public interface RequestValidator {


}
