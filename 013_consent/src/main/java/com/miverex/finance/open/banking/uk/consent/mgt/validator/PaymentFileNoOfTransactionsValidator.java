package com.miverex.finance.open.banking.uk.consent.mgt.validator;

import com.miverex.finance.open.banking.uk.consent.mgt.data.util.PaymentFileParser;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Validator implementation to verify if the number of transactions in the uploaded file matches
 * with the count provided in the initiation request
 */
public class PaymentFileNoOfTransactionsValidator implements PaymentFileValidator {

    private static Log log = LogFactory.getLog(PaymentFileNoOfTransactionsValidator.class);
    private static final String NO_OF_TRANSACTIONS = "NbOfTxs";
    private static final String CREDIT_TRANSFER_INFO = "CdtTrfTxInf";

    @Override
    public String getName() {

        return "PaymentFileNoOfTransactionsValidator";
    }

    /**
     * Only the first NbOfTxs in document order is read, wherever it sits in the tree. It must
     * equal the initiation's count as text, then equal the number of CdtTrfTxInf elements. For
     * example, NbOfTxs "3" with three CdtTrfTxInf elements passes, but "03" fails the
     * element-count check. Each failure sets the error on fileUploadResponse before returning
     * false.
     */
    @Override
    public boolean validate(PaymentFileParser paymentFileParser, String file, Initiation initiation,
                            PaymentFileUploadResponse fileUploadResponse) {

        // Get total number of transactions from the file
        Node TransactionsElement = paymentFileParser.xmlDoc.getElementsByTagName(NO_OF_TRANSACTIONS).item(0);

        // NbOfTxs element is present in the file
        if (TransactionsElement != null) {
            String noOfTransactions = TransactionsElement.getTextContent();

            // Verify if the number of transactions matching with initiation request no of transactions
            if(noOfTransactions.equals(initiation.numberOfTransactions)) {

                Integer noOfTransactionDetailsInsideFile = paymentFileParser.xmlDoc.getElementsByTagName
                        (CREDIT_TRANSFER_INFO).getLength();

                // CdtTrfTxInf element is present in the file
                if (noOfTransactionDetailsInsideFile != 0) {

                    // Verify if the NbOfTxs element is same as no of CdtTrfTxInf elements present in the file
                    if (noOfTransactions.equals(String.valueOf(noOfTransactionDetailsInsideFile))) {
                        return true;
                    } else {
                        log.error("Number of transaction count specified in the file does not match with the " +
                                "number of transaction elements present in the file");
                        fileUploadResponse.setError(true);
                        fileUploadResponse.setErrorString("Number of transaction count specified in the file does " +
                                "not match with the number of transaction elements present in the file");
                        return false;
                    }
                } else {
                    log.error("CdtTrfTxInf element is missing in the uploaded file");
                    fileUploadResponse.setError(true);
                    fileUploadResponse.setErrorString("CdtTrfTxInf element is missing in the uploaded file");
                    return false;
                }
            } else {
                log.error("Input files no of transactions count is not matching with initiation request no of " +
                        "transactions");
                fileUploadResponse.setError(true);
                fileUploadResponse.setErrorString("Input files no of transactions count is not matching with " +
                        "initiation request no of transactions");
                return false;
            }
        } else {
            log.error("NbOfTxs element is missing in the uploaded file");
            fileUploadResponse.setError(true);
            fileUploadResponse.setErrorString("NbOfTxs element is missing in the uploaded file");
            return false;
        }
    }
}
