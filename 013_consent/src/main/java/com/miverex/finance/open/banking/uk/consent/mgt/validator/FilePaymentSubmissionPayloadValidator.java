/*
 * Compares a file payment submission's initiation, field by field, with the initiation stored in
 * the consent, and reports mismatches in a JSON result. validateInitiation runs nine checks in a
 * fixed order. Each check goes through a private validate method, and most of those apply one of
 * two string rules. The mandatory rule needs both values present and equal. The optional rule
 * treats null and empty as the same value. The control sum, debtor account and remittance
 * information checks handle null in their own way. The class has no instance fields, and its only
 * static state is the logger.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator;

import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.RemittanceInformation;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.util.ErrorUtils;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Validates a file payment submission initiation against the initiation stored in the consent.
 */
public class FilePaymentSubmissionPayloadValidator {

    private static Log log = LogFactory.getLog(FilePaymentSubmissionPayloadValidator.class);

    /**
     * Both initiations must be non-null, because every check calls getters on them straight away.
     * No check stops the sequence early, so all nine run on every call.
     */
    public JSONObject validateInitiation (Initiation
                                                  requestInitiation, Initiation consentInitiation) {

        // The result starts out as a valid payload with blank error fields. It changes only when a
        // check fails and ErrorUtils.generateValidationError is called on this same object.
        JSONObject payloadValidationResult = new JSONObject();
        payloadValidationResult.put("isValidPayload", true);
        payloadValidationResult.put("errorCode", "");
        payloadValidationResult.put("errorMsg", "");
        payloadValidationResult.put("errorPath", "");

        //Compare File Type availability
        if (!this.validateFileType(requestInitiation.getFileType(), consentInitiation.getFileType())) {
            // A failing check passes false with the consent mismatch code, a message and the JSON
            // path of the field that differs. The later checks below do the same with their own
            // message and path.
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "File Type Does Not Match",
                    "Data.Initiation.FileType");
        }
        //Compare file hash availability
        if (!this.validateFileHash(requestInitiation.getFileHash(), consentInitiation.getFileHash())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "File Hash Does Not Match",
                    "Data.Initiation.FileHash");
        }
        //Compare file reference availability
        if (!this.validateFileReference(requestInitiation.getFileReference(), consentInitiation.getFileReference())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "File Reference Does Not Match",
                    "Data.Initiation.FileReference");
        }
        //Compare number of transaction count availability
        if (!this.validateNumberOfTransactions(requestInitiation.getNumberOfTransactions(),
                consentInitiation.getNumberOfTransactions())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "Number of Transactions Does Not Match",
                    "Data.Initiation.NumberOfTransactions");
        }
        //Compare file control sum availability
        if (!this.validateControlSum(requestInitiation.getControlSum(), consentInitiation
                .getControlSum())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "Control Sum Does Not Match",
                    "Data.Initiation.ControlSum");
        }
        //Compare requested execution date time availability
        if (!this.validateRequestedExecutionDateTime(requestInitiation.getRequestedExecutionDateTime(),
                consentInitiation.getRequestedExecutionDateTime())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "Execution Data & Time does Not Match",
                    "Data.Initiation.RequestedExecutionDate");
        }
        //Compare local instrument availability
        if (!this.validateLocalInstrument(requestInitiation.getLocalInstruments(), consentInitiation
                .getLocalInstruments())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "Local Instrument Does Not Match",
                    "Data.Initiation.LocalInstrument");
        }
        //Compare debtor account availability
        if (!this.validateDebtorAccount(requestInitiation.getDebtorAccount(), consentInitiation
                .getDebtorAccount())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "Debtor Account Details Does Not Match",
                    "Data.Initiation.DebtorAccount");
        }
        //Compare remittance information availability
        if (!this.validateRemittanceInformation(requestInitiation.getRemittanceInformation(),
                consentInitiation.getRemittanceInformation())) {
            ErrorUtils.generateValidationError(payloadValidationResult,
                    false, "UK.OBIE.Resource.ConsentMismatch", "Remittance Information Does Not Match",
                    "Data.Initiation.RemittanceInformation");
        }
        return payloadValidationResult;
    }

    /**
     * Mandatory Parameter Check
     *
     * @return True on Valid
     */
    private boolean validateFileType(String requestfileType, String initiationFileType) {

        // Mandatory rule: a missing file type on either side fails, even when both sides are
        // missing.
        if (!this.compareMandatoryParameter(requestfileType, initiationFileType)) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible File Type");
            }
            return false;
        }

        return true;
    }

    /**
     * Mandatory Parameter Check
     *
     * @return True on Valid
     */
    private boolean validateFileHash(String requestfileHash, String initiationFileHash) {

        // Uses the mandatory rule as well, so both hashes must be present and match exactly,
        // including case.
        if (!this.compareMandatoryParameter(requestfileHash, initiationFileHash)) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible File Hash");
            }
            return false;
        }

        return true;
    }

    /**
     * File Reference parameter check
     *
     * @return True on Valid
     */
    private boolean validateFileReference(String requestFileReference, String initiationFileReference) {

        // Optional rule: with request "" and consent null both sides count as absent and pass.
        // With "REF1" against null the check fails.
        if (!this.compareOptionalParameter(requestFileReference, initiationFileReference)) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible FileReference");
            }
            return false;
        }

        return true;
    }

    /**
     * Number of transactions parameter check
     *
     * @return True on Valid
     */
    private boolean validateNumberOfTransactions(String requestNoOfTx, String initiationNoOfTx) {

        // The transaction count is compared as text, so "5" and "05" do not match.
        if (!this.compareOptionalParameter(requestNoOfTx, initiationNoOfTx)) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible NumberOfTransactions");
            }
            return false;
        }

        return true;
    }

    /**
     * Control sum Number Parameter Check
     *
     * @return True on Valid
     */
    private boolean validateControlSum(BigDecimal requestControlSum, BigDecimal initiationControlSum) {

        // Both absent counts as a match. Exactly one absent fails at the final return.
        if ((requestControlSum == null) && (initiationControlSum == null)) {
            return true;
        }

        if ((requestControlSum != null) && (initiationControlSum != null)) {
            // compareTo ignores scale, so 10.5 and 10.50 match here, although equals would reject
            // them.
            return requestControlSum.compareTo(initiationControlSum) == 0;
        }

        return false;
    }

    /**
     * Requested Execution Date Time Parameter Check
     *
     * @return True on Valid
     */
    private boolean validateRequestedExecutionDateTime(String requestDateTime, String initiationDateTime) {

        // The date-time strings are compared as text, so the same instant written with a different
        // offset or precision fails.
        if (!this.compareOptionalParameter(requestDateTime, initiationDateTime)) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible RequestedExecutionDateTime");
            }
            return false;
        }

        return true;
    }

    /**
     * LocalInstrument Parameter Check
     *
     * @return True on Valid
     */
    private boolean validateLocalInstrument(String requestInstrument, String initiationInstrument) {

        if (!this.compareOptionalParameter(requestInstrument, initiationInstrument)) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible LocalInstrument");
            }
            return false;
        }

        return true;
    }

    /**
     * Debtor Account Parameter Check
     *
     * @return True on valid
     */
    private boolean validateDebtorAccount(DebtorAccount requestDebtorAc, DebtorAccount initiationDebtorAc) {

        boolean result;

        // If either account is null, the check passes only when both are null.
        if ((requestDebtorAc == null) || (initiationDebtorAc == null)) {
            return (requestDebtorAc == null) && (initiationDebtorAc == null);
        }

        // Identification and scheme name use the mandatory rule, while name and secondary
        // identification use the optional rule. Because && short-circuits, the remaining
        // comparisons are skipped once one fails.
        result = this.compareMandatoryParameter(requestDebtorAc.getIdentification(), initiationDebtorAc
                .getIdentification())
                && this.compareMandatoryParameter(requestDebtorAc.getSchemeName(), initiationDebtorAc
                .getSchemeName())
                && this.compareOptionalParameter(requestDebtorAc.getName(), initiationDebtorAc.getName())
                && this.compareOptionalParameter(requestDebtorAc.getSecondaryIdentification(), initiationDebtorAc
                .getSecondaryIdentification());

        if (!result) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible Debtor Account");
            }
            return false;
        }

        return true;
    }

    /**
     * Remittance Information Parameter Check
     *
     * @return True on Valid
     */
    private boolean validateRemittanceInformation(RemittanceInformation requestRI, RemittanceInformation
            initiationRI) {

        boolean result;

        // Same null rule as the debtor account: pass only when both are absent.
        if ((requestRI == null) || (initiationRI == null)) {
            return (requestRI == null) && (initiationRI == null);
        }

        // Whether the two objects match depends entirely on RemittanceInformation.equals.
        result = requestRI.equals(initiationRI);

        if (!result) {
            if (log.isDebugEnabled()) {
                log.debug("Incompatible RemittanceInformation");
            }
        }
        return result;
    }

    private boolean compareMandatoryParameter(String first, String second) {

        if ((first == null) || (second == null)) {
            return false;
        } else {
            // Exact, case-sensitive comparison. Two empty strings count as equal here.
            return first.equals(second);
        }
    }

    private boolean compareOptionalParameter(String first, String second) {

        // Null and empty are folded together, so the absence of a value is judged the same either
        // way.
        boolean isFirstEmpty = ((first == null) || first.isEmpty());
        boolean isSecondEmpty = ((second == null) || second.isEmpty());

        if (isFirstEmpty || (isSecondEmpty)) {
            // When either side is absent, the values match only if both are absent. Otherwise the
            // strings must be exactly equal.
            return isFirstEmpty && isSecondEmpty;
        } else {
            return first.equals(second);
        }
    }
}
