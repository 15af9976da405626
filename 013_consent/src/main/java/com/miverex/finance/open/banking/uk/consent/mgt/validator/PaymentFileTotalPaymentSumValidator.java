/*
 * Checks the totals in an uploaded payment file that has already been parsed into a DOM document.
 * The CtrlSum text must equal the initiation's control sum. The file's InstdAmt values, taken in
 * document order, must then add up to that same text. Each failure sets the error flag and message
 * on the supplied upload response and returns false. Nested checks run in order: CtrlSum present,
 * match with the initiation, CdtTrfTxInf present, InstdAmt present and numeric, then the final
 * sum.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator;

import com.miverex.finance.open.banking.uk.consent.mgt.data.util.PaymentFileParser;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validator implementation to verify if the total payment sum matches with the sum of all transactions
 * present in the uploaded file
 */
public class PaymentFileTotalPaymentSumValidator implements PaymentFileValidator {

    private static Log log = LogFactory.getLog(PaymentFileTotalPaymentSumValidator.class);
    private static final String TOTAL_SUM = "CtrlSum";
    private static final String CREDIT_TRANSFER_INFO = "CdtTrfTxInf";
    private static final String INSTRUCTED_AMOUNT = "InstdAmt";

    @Override
    public String getName() {

        return "PaymentFileTotalPaymentSumValidator";
    }

    @Override
    public boolean validate(PaymentFileParser paymentFileParser, String file, Initiation initiation,
                            PaymentFileUploadResponse fileUploadResponse) {

        // Get total sum from the file
        Node TotalSumElement = paymentFileParser.xmlDoc.getElementsByTagName(TOTAL_SUM).item(0);

        // CtrlSum element is present in the file
        if (TotalSumElement != null) {
            String totalSum = TotalSumElement.getTextContent();

            // Verify if the total sum matching with initiation request total sum
            if (totalSum.equals(String.valueOf(initiation.controlSum))) {

                // The number of CdtTrfTxInf elements sets how many InstdAmt values are summed
                // below.
                Integer noOfTransactionsInsideFile = paymentFileParser.xmlDoc.getElementsByTagName
                        (CREDIT_TRANSFER_INFO).getLength();

                // CdtTrfTxInf element is present in the file
                if (noOfTransactionsInsideFile != 0) {

                    // InstdAmt element is present in the file
                    Node InstructedAmountNode = paymentFileParser.xmlDoc.getElementsByTagName(INSTRUCTED_AMOUNT).item(0);
                    if (InstructedAmountNode != null) {
                        BigDecimal totalSumInsideFiles;
                        try {
                            // The first InstdAmt element seeds the running total. Text that is not
                            // a valid decimal is reported as an invalid amount.
                            totalSumInsideFiles = new BigDecimal(InstructedAmountNode.getTextContent());
                        } catch (NumberFormatException e) {
                            log.error("InstdAmt element in the uploaded file is not a valid amount");
                            fileUploadResponse.setError(true);
                            fileUploadResponse.setErrorString("InstdAmt element in the uploaded file is not a " +
                                    "valid amount");
                            return false;
                        }

                        // Verify if the file has multiple CdtTrfTxInf elements
                        if (noOfTransactionsInsideFile > 1) {
                            // This list holds every InstdAmt element in document order. Indexes 1
                            // to count-1 are read, following the seed at index 0.
                            NodeList InstructedAmountElement = paymentFileParser.xmlDoc.getElementsByTagName
                                    (INSTRUCTED_AMOUNT);

                            // With 3 CdtTrfTxInf elements, items 1 and 2 are added to item 0. Any
                            // InstdAmt elements beyond that count are left out of the sum.
                            for (int counter = 1; counter <= noOfTransactionsInsideFile-1; counter++) {
                                // InstdAmt element is missing in the file
                                if (null == InstructedAmountElement.item(counter)) {
                                    log.error("Some InstdAmt elements are missing in the uploaded file");
                                    fileUploadResponse.setError(true);
                                    fileUploadResponse.setErrorString("Some InstdAmt elements are missing in the " +
                                            "uploaded file");
                                    return false;
                                } else {
                                    BigDecimal sumInsideFiles;
                                    try {
                                        sumInsideFiles = new BigDecimal
                                                (InstructedAmountElement.item(counter).getTextContent());
                                    } catch (NumberFormatException e) {
                                        log.error("InstdAmt element in the uploaded file is not a valid amount");
                                        fileUploadResponse.setError(true);
                                        fileUploadResponse.setErrorString("InstdAmt element in the uploaded file " +
                                                "is not a valid amount");
                                        return false;
                                    }
                                    // BigDecimal addition keeps the larger scale: 10.5 + 10.25
                                    // gives 20.75, and 10.00 + 10.00 + 10.00 gives 30.00.
                                    totalSumInsideFiles = totalSumInsideFiles.add(sumInsideFiles);
                                }
                            }
                        }

                        // Verify if the total sum is equal to summation of the individual transactions
                        if (totalSum.equals(String.valueOf(totalSumInsideFiles))) {
                            return true;
                        } else {
                            log.error("Total sum of the transactions provided in the file does not match with the " +
                                    "summation of the individual transactions");
                            fileUploadResponse.setError(true);
                            fileUploadResponse.setErrorString("Total sum of the transactions provided in the file does " +
                                    "not match with the summation of the individual transactions");
                            return false;
                        }
                    } else {
                        // CdtTrfTxInf elements exist but the document contains no InstdAmt at all.
                        log.error("InstdAmt element is missing in the uploaded file");
                        fileUploadResponse.setError(true);
                        fileUploadResponse.setErrorString("InstdAmt element is missing in the uploaded file");
                        return false;
                    }
                } else {
                    log.error("CdtTrfTxInf element is missing in the uploaded file");
                    fileUploadResponse.setError(true);
                    fileUploadResponse.setErrorString("CdtTrfTxInf element is missing in the uploaded file");
                    return false;
                }
            } else {
                log.error("Input files total sum is not matching with initiation request total sum");
                fileUploadResponse.setError(true);
                fileUploadResponse.setErrorString("Total sum of transactions in the file does not match with the " +
                        "total sum provided in the initiation payload");
                return false;
            }
        } else {
            // A file without CtrlSum is rejected before any other check runs.
            log.error("CtrlSum element is missing in the uploaded file");
            fileUploadResponse.setError(true);
            fileUploadResponse.setErrorString("CtrlSum element is missing in the uploaded file");
            return false;
        }
    }
}
