/*
 * Contract for checks on an uploaded payment file: validate receives the parsed file, a tppId, the
 * consent initiation and the upload response, and returns a boolean verdict or throws
 * PaymentFileException, while getName labels the implementation.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator;

import com.miverex.finance.open.banking.uk.consent.mgt.data.util.PaymentFileParser;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.util.PaymentFileException;

/**
 * File payment validator.
 */
public interface PaymentFileValidator extends RequestValidator {
    boolean validate(PaymentFileParser paymentFileParser, String tppId, Initiation initiation,
                     PaymentFileUploadResponse paymentFileUploadResponse) throws PaymentFileException;

    String getName();
}
