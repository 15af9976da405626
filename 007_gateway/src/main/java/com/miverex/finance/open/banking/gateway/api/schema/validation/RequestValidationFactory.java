package com.miverex.finance.open.banking.gateway.api.schema.validation;

import com.miverex.finance.open.banking.gateway.uk.UKValidateRequest;

/**
 * Instantiate the validator class based on the specification name.
 */
public class RequestValidationFactory {

    private static ValidateRequest validateRequest;

    /**
     * Instantiate the validator based on the specification name
     *
     * @param specName Specification, which resource validator is needed
     * @return Validator class of the corresponding specification
     */
    public static ValidateRequest getValidator(String specName) {
        switch (specName) {
            case "UK":
                validateRequest = new UKValidateRequest();
                break;
            default:
                validateRequest = new UKValidateRequest();
        }
        return validateRequest;
    }

}
