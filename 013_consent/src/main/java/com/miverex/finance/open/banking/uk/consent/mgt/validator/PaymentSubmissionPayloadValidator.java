/*
 * Compares a payment submission against the consent stored for it and reports the first field
 * where the two disagree. validateInitiation walks the Initiation fields in a fixed order, and
 * validateRisk walks the Risk fields. Each builds a fresh JSONObject with the keys isValidPayload,
 * errorCode, errorMsg and errorPath, and returns as soon as one check fails. Both methods use
 * isOptionalFieldMatching for text fields that may be absent, and validateInitiation hands
 * creditor postal addresses to isvalidAddress, which answers only true or false. No instance state
 * is kept; the only shared member is the static logger used for debug messages.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator;

import com.miverex.finance.open.banking.uk.consent.mgt.model.Creditor;
import com.miverex.finance.open.banking.uk.consent.mgt.model.CreditorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.CreditorAgent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAgent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DeliveryAddress;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ExchangeRate;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FinalPaymentAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FirstPaymentAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PostalAddress;
import com.miverex.finance.open.banking.uk.consent.mgt.model.RecurringPaymentAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.RemittanceInformation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Risk;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Validator class for perform validations for the payload payment submission request.
 */
public class PaymentSubmissionPayloadValidator {

    /**
     * Static logger shared by every instance. Each mismatch branch writes its debug message only
     * when debug logging is enabled, so the messages cost nothing otherwise.
     */
    private static Log log = LogFactory.getLog(PaymentSubmissionPayloadValidator.class);

    /**
     * The first argument is the submitted initiation and the second the consent's. Checks run in
     * this order: instructed amount, first payment amount, creditor account, creditor agent,
     * instruction and end-to-end identification, debtor account, debtor agent, remittance
     * information, the optional top-level text fields, first, final and recurring payment amounts,
     * exchange rate information, and creditor. The method returns at the first mismatch. A false
     * result with empty error strings comes only from a null argument; every other failure names
     * an errorCode and errorPath.
     */
    public JSONObject validateInitiation(Initiation requestInitiation, Initiation initiation) {

        // The result starts as a failure with empty error fields. It stays that way only when an
        // argument is null, because every later return either writes a specific mismatch or has
        // passed through a branch that sets isValidPayload to true.
        JSONObject payloadValidationResult = new JSONObject();
        payloadValidationResult.put("isValidPayload", false);
        payloadValidationResult.put("errorCode", "");
        payloadValidationResult.put("errorMsg", "");
        payloadValidationResult.put("errorPath", "");

        // A missing request or consent initiation gives isValidPayload false with errorCode,
        // errorMsg and errorPath all empty. This is the only way this method fails without naming
        // a field.
        if (requestInitiation == null || initiation == null) {
            return payloadValidationResult;
        }

        // Checks InstructedAmount Amount and Currency Conditions
        if ((initiation.getInstructedAmount() != null && requestInitiation.getInstructedAmount() == null)) {
            // The consent holds an instructed amount but the submission dropped it. The reverse
            // case, an amount only in the submission, is caught by the null test on the consent
            // side in the next branch.
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Instructed Amount or currency does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.InstructedAmount");
            return payloadValidationResult;
        } else if (requestInitiation.getInstructedAmount() != null) {
            // With an amount in the submission, the consent must have one too, and both the amount
            // and currency strings must be non-empty and exactly equal. Because this is text
            // equality, "10.00" and "10.0" count as different. An empty request amount fails even
            // when the consent's is also empty.
            if (initiation.getInstructedAmount() == null ||
                StringUtils.isEmpty(requestInitiation.getInstructedAmount().getAmount()) ||
                !requestInitiation.getInstructedAmount().getAmount()
                    .equals(initiation.getInstructedAmount().getAmount()) ||
                StringUtils.isEmpty(requestInitiation.getInstructedAmount().getCurrency()) ||
                !requestInitiation.getInstructedAmount().getCurrency()
                    .equals(initiation.getInstructedAmount().getCurrency())) {
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Instructed Amount or currency does not match the initiated"
                    + " amount or currency");
                payloadValidationResult.put("errorPath", "Data.Initiation.InstructedAmount");
                return payloadValidationResult;
            }
        } else {
            // Neither side has an instructed amount, so this block passes. When both have matching
            // amounts the flag is left untouched here, and the following checks set it.
            payloadValidationResult.put("isValidPayload", true);
        }

        // Checks First Payment Amount and Currency Conditions
        if ((initiation.getFirstPaymentAmount() != null && requestInitiation.getFirstPaymentAmount() == null)) {
            // Same presence-then-value rule as the instructed amount, applied to
            // FirstPaymentAmount: the submission may not omit an amount the consent holds.
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "First Payment Amount or Currency does not match the initiated"
                + " amount or currency");
            payloadValidationResult.put("errorPath", "Data.Initiation.FirstPaymentAmount");
            return payloadValidationResult;
        } else if (requestInitiation.getFirstPaymentAmount() != null) {
            // A request-side first payment amount requires a consent-side one with identical
            // non-empty amount and currency strings. Either failure reports the FirstPaymentAmount
            // object as its path, not its Currency.
            if (initiation.getFirstPaymentAmount() == null ||
                StringUtils.isEmpty(requestInitiation.getFirstPaymentAmount().getAmount()) ||
                !requestInitiation.getFirstPaymentAmount().getAmount()
                    .equals(initiation.getFirstPaymentAmount().getAmount()) ||
                StringUtils.isEmpty(requestInitiation.getFirstPaymentAmount().getCurrency()) ||
                !requestInitiation.getFirstPaymentAmount()
                    .getCurrency().equals(initiation.getFirstPaymentAmount().getCurrency())) {
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "First Payment Amount does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.FirstPaymentAmount");
                return payloadValidationResult;
            }
        } else {
            payloadValidationResult.put("isValidPayload", true);
        }

        // CreditorAccount is mandatory in the submission. A null one fails at once, whatever the
        // consent holds.
        if (requestInitiation.getCreditorAccount() == null) {
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Missing Creditor Account in the payload");
            payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAccount");
            return payloadValidationResult;
        } else {
            // req is the submitted account and init the consent's. Four checks follow in order:
            // scheme name, identification, name, secondary identification. The first failure
            // decides the reported error.
            CreditorAccount req = requestInitiation.getCreditorAccount();
            CreditorAccount init = initiation.getCreditorAccount();

            // Check Creditor Account Scheme Name condition
            if (StringUtils.isEmpty(req.getSchemeName()) || StringUtils.isEmpty(init.getSchemeName()) ||
                !req.getSchemeName().equals(init.getSchemeName())) {
                // SchemeName is treated as mandatory: an empty value on either side fails. So two
                // empty scheme names do not match here, whereas the optional-field helper would
                // accept them.
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Accounts Scheme does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Creditor Accounts Scheme does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAccount.SchemeName");
                return payloadValidationResult;
            }
            // Setting the flag after each passed check keeps the result true whenever the method
            // runs to its end. A later failure overwrites it with false together with the error
            // fields.
            payloadValidationResult.put("isValidPayload", true);

            // Check Creditor Account Identification condition
            if (StringUtils.isEmpty(req.getIdentification()) || StringUtils.isEmpty(init.getIdentification()) ||
                !req.getIdentification().equals(init.getIdentification())) {
                // Identification follows the same mandatory rule as SchemeName. Its failure path
                // is the CreditorAccount object rather than an Identification sub-path.
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Account Identification does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Creditor Account Identification does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAccount");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Check Creditor Account Name condition - Optional
            if (!isOptionalFieldMatching(req.getName(), init.getName())) {
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Account Name does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Creditor Account Name does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAccount.Name");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Check Creditor Account Secondary Identification condition - Optional
            if (!isOptionalFieldMatching(req.getSecondaryIdentification(), init.getSecondaryIdentification())) {
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Account Secondary Identification does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Creditor Account Secondary Identification does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAccount.SecondaryIdentification");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Check Creditor Agent conditions
        if ((requestInitiation.getCreditorAgent() == null && initiation.getCreditorAgent() != null) ||
            (requestInitiation.getCreditorAgent() != null && initiation.getCreditorAgent() == null)) {
            // CreditorAgent presence must agree, so an agent on one side only is a mismatch.
            if (log.isDebugEnabled()) {
                log.debug("Creditor Agent isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Creditor Agent isn't present in the request or in the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAgent");
            return payloadValidationResult;
        } else if (requestInitiation.getCreditorAgent() == null) {
            // No agent on either side; the agent sub-field checks are skipped.
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // Both sides carry an agent, so scheme name and identification are compared as
            // mandatory values.
            CreditorAgent req = requestInitiation.getCreditorAgent();
            CreditorAgent init = initiation.getCreditorAgent();

            // Check Creditor Agent Scheme Name condition
            if (!(StringUtils.isNotEmpty(req.getSchemeName()) && StringUtils.isNotEmpty(init.getSchemeName()) &&
                  req.getSchemeName().equals(init.getSchemeName()))) {
                // Written as a negated conjunction, but it is equivalent to the empty-or-unequal
                // test used elsewhere: both scheme names must be non-empty and equal.
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Agent Scheme name does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Creditor Agent Scheme name does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAgent.SchemeName");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Check Creditor Agent Identification condition
            if (StringUtils.isEmpty(req.getIdentification()) || StringUtils.isEmpty(init.getIdentification()) ||
                !req.getIdentification().equals(init.getIdentification())) {
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Agent Identification does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Creditor Agent Identification does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.CreditorAgent.Identification");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Checks Instruction Identification conditions
        if ((requestInitiation.getInstructionIdentification() == null &&
             initiation.getInstructionIdentification() != null) ||
            (requestInitiation.getInstructionIdentification() != null &&
             initiation.getInstructionIdentification() == null) ||
            (initiation.getInstructionIdentification() != null &&
             requestInitiation.getInstructionIdentification() != null &&
             !(initiation.getInstructionIdentification().equals(requestInitiation.getInstructionIdentification())))) {
            // InstructionIdentification is compared with plain null tests and equals, with no
            // emptiness test. Null on both sides passes, null on one side fails, and otherwise the
            // values must be equal. All three failing cases share one message about absence, even
            // when both values are present but differ.
            if (log.isDebugEnabled()) {
                log.debug("Instruction Identification isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Instruction Identification isn't present in the request or in " +
                                                    "the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.InstructionIdentification");
            return payloadValidationResult;
        }

        // Checks End To End Identification conditions
        if ((requestInitiation.getEndToEndIdentification() == null && initiation.getEndToEndIdentification() != null) ||
            (requestInitiation.getEndToEndIdentification() != null && initiation.getEndToEndIdentification() == null) ||
            (initiation.getEndToEndIdentification() != null && requestInitiation.getEndToEndIdentification() != null &&
             !(initiation.getEndToEndIdentification().equals(requestInitiation.getEndToEndIdentification())))) {
            // EndToEndIdentification follows the same three-way null-and-equals rule as
            // InstructionIdentification, with the same shared message for absence and difference.
            if (log.isDebugEnabled()) {
                log.debug("End to End Identification isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg",
                "End to End Identification isn't present in the request or in the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.EndToEndIdentification");
            return payloadValidationResult;
        }

        // Checks Debtor Account Conditions
        if ((requestInitiation.getDebtorAccount() == null && initiation.getDebtorAccount() != null) ||
            (requestInitiation.getDebtorAccount() != null && initiation.getDebtorAccount() == null)) {
            // DebtorAccount presence must match between submission and consent.
            if (log.isDebugEnabled()) {
                log.debug("Debtor Account isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Debtor Account isn't present in the request or in the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAccount");
            return payloadValidationResult;
        } else if (requestInitiation.getDebtorAccount() == null) {
            // Neither side names a debtor account, so its sub-fields are not checked.
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // Both accounts are present. The same four checks as for the creditor account run in
            // the same order: scheme name and identification are mandatory, while name and
            // secondary identification are optional.
            DebtorAccount req = requestInitiation.getDebtorAccount();
            DebtorAccount init = initiation.getDebtorAccount();

            // Check Debtor Account Scheme Name condition
            if (StringUtils.isEmpty(req.getSchemeName()) || StringUtils.isEmpty(init.getSchemeName()) ||
                !req.getSchemeName().equals(init.getSchemeName())) {
                // As with the creditor account, empty scheme names on both sides still fail this
                // mandatory check.
                if (log.isDebugEnabled()) {
                    log.debug("Debtor Account Scheme name does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Debtor Account Scheme name does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAccount.SchemeName");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Check Debtor Account Identification condition
            if (StringUtils.isEmpty(req.getIdentification()) || StringUtils.isEmpty(init.getIdentification()) ||
                !req.getIdentification().equals(init.getIdentification())) {
                if (log.isDebugEnabled()) {
                    log.debug("Debtor Account Identification does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Debtor Account Identification does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAccount.Identification");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Check Debtor Account Name condition - Optional
            if (!isOptionalFieldMatching(req.getName(), init.getName())) {
                // Debtor name is optional: null and "" are treated alike, and a value on only one
                // side fails.
                if (log.isDebugEnabled()) {
                    log.debug("Debtor Account Name does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Debtor Account Name does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAccount.Name");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Check Debtor Account Secondary Identification condition - Optional
            if (!isOptionalFieldMatching(req.getSecondaryIdentification(), init.getSecondaryIdentification())) {
                if (log.isDebugEnabled()) {
                    log.debug("Debtor Account Secondary Identification does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Debtor Account Secondary Identification does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAccount.SecondaryIdentification");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Check Debtor Agent conditions
        if ((requestInitiation.getDebtorAgent() == null && initiation.getDebtorAgent() != null) ||
            (requestInitiation.getDebtorAgent() != null && initiation.getDebtorAgent() == null)) {
            // DebtorAgent uses the presence rule. When present on both sides, its scheme name and
            // identification must each be non-empty and equal.
            if (log.isDebugEnabled()) {
                log.debug("Debtor Agent isn't resent in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Debtor Agent isn't resent in the request or in the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAgent");
            return payloadValidationResult;
        } else if (requestInitiation.getDebtorAgent() == null) {
            payloadValidationResult.put("isValidPayload", true);
        } else {
            DebtorAgent req = requestInitiation.getDebtorAgent();
            DebtorAgent init = initiation.getDebtorAgent();

            // Check Debtor Agent Scheme Name condition
            if (StringUtils.isEmpty(req.getSchemeName()) || StringUtils.isEmpty(init.getSchemeName()) ||
                !req.getSchemeName().equals(init.getSchemeName())) {
                if (log.isDebugEnabled()) {
                    log.debug("Debtor Agent scheme name does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Debtor Agent scheme name does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAgent.SchemeName");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Check Debtor Agent Identification condition
            if (StringUtils.isEmpty(req.getIdentification()) || StringUtils.isEmpty(init.getIdentification()) ||
                !req.getIdentification().equals(init.getIdentification())) {
                if (log.isDebugEnabled()) {
                    log.debug("Debtor Agent Identification does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Debtor Agent Identification does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.DebtorAgent.Identification");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Checks Remittance Information conditions
        if ((requestInitiation.getRemittanceInformation() == null &&
             initiation.getRemittanceInformation() != null) ||
            (requestInitiation.getRemittanceInformation() != null &&
             initiation.getRemittanceInformation() == null)) {
            // RemittanceInformation must be present on both sides or on neither. The nested fields
            // are then compared more loosely than the top-level ones.
            if (log.isDebugEnabled()) {
                log.debug("Remittance Information isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Remittance Information isn't present in the request or in the" +
                                                    " consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.RemittanceInformation");
            return payloadValidationResult;
        } else if (requestInitiation.getRemittanceInformation() == null) {
            // Both sides lack remittance information, so Reference and Unstructured are not
            // examined.
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // Submission-side and consent-side remittance objects, compared field by field below.
            RemittanceInformation remittanceInformationSubmission = requestInitiation
                    .getRemittanceInformation();
            RemittanceInformation remittanceInformationInitiation = initiation
                    .getRemittanceInformation();

            // Checks Remittance Information Reference conditions - Optional
            if (remittanceInformationSubmission.getReference() != null && remittanceInformationInitiation.getReference()
                                                                                                      != null) {
                // Reference is compared only when both sides carry one. A reference present on one
                // side and null on the other passes without error, which differs from the
                // isOptionalFieldMatching rule.
                if (!remittanceInformationSubmission.getReference().equals(remittanceInformationInitiation.getReference
                        ())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Remittance Information Reference does not match");
                    }
                    payloadValidationResult.put("isValidPayload", false);
                    payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                    payloadValidationResult.put("errorMsg", "Remittance Information Reference does not match");
                    payloadValidationResult.put("errorPath", "Data.Initiation.RemittanceInformation.Reference");
                    return payloadValidationResult;
                }
                payloadValidationResult.put("isValidPayload", true);
            }

            // Checks Remittance Information Unstructured conditions - Optional
            if (remittanceInformationSubmission.getUnstructured() != null &&
                remittanceInformationInitiation.getUnstructured() != null) {
                // Unstructured follows the same rule as Reference: only two non-null values are
                // compared with equals.
                if (!remittanceInformationSubmission.getUnstructured()
                        .equals(remittanceInformationInitiation.getUnstructured())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Remittance Information Unstructured does not match");
                    }
                    payloadValidationResult.put("isValidPayload", false);
                    payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                    payloadValidationResult.put("errorMsg", "Remittance Information Unstructured does not match");
                    payloadValidationResult.put("errorPath", "Data.Initiation.RemittanceInformation.Unstructured");
                    return payloadValidationResult;
                }
                payloadValidationResult.put("isValidPayload", true);
            }
        }

        // Checks Local Instruments conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getLocalInstruments(), initiation.getLocalInstruments())) {
            if (log.isDebugEnabled()) {
                log.debug("Local Instruments does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Local Instruments does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.LocalInstrument");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Requested Execution Date Time conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getRequestedExecutionDateTime(),
                                     initiation.getRequestedExecutionDateTime())) {
            if (log.isDebugEnabled()) {
                log.debug("Requested Execution Date Time does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Requested Execution Date Time does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.RequestedExecutionDate");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Frequency Request conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getFrequency(), initiation.getFrequency())) {
            if (log.isDebugEnabled()) {
                log.debug("Frequency does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Frequency does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.Frequency");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Reference conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getReference(), initiation.getReference())) {
            if (log.isDebugEnabled()) {
                log.debug("Reference does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Reference does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.Reference");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks First Payment Date Time conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getFirstPaymentDateTime(), initiation.getFirstPaymentDateTime
                ())) {
            if (log.isDebugEnabled()) {
                log.debug("First Payment Date Time does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "First Payment Date Time does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.FirstPaymentDateTime");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Final Payment Date Time conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getFinalPaymentDateTime(), initiation.getFinalPaymentDateTime())) {
            if (log.isDebugEnabled()) {
                log.debug("Final Payment Date Time does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Final Payment Date Time does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.FinalPaymentDateTime");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Recurring Payment Date Time conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getRecurringPaymentDateTime(),
                                     initiation.getRecurringPaymentDateTime())) {
            if (log.isDebugEnabled()) {
                log.debug("Recurring Payment Date Time does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Recurring Payment Date Time does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.RecurringPaymentDateTime");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Currency of Transfer conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getCurrencyOfTransfer(), initiation.getCurrencyOfTransfer())) {
            if (log.isDebugEnabled()) {
                log.debug("Currency of Transfer does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Currency of Transfer does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.CurrencyOfTransfer");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Instruction Priority Field conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getInstructionPriority(), initiation.getInstructionPriority())) {
            if (log.isDebugEnabled()) {
                log.debug("Instruction Priority does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Instruction Priority does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.InstructionPriority");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Purpose conditions - Optional
        if (!isOptionalFieldMatching(requestInitiation.getPurpose(), initiation.getPurpose())) {
            if (log.isDebugEnabled()) {
                log.debug("Purpose does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Purpose does not match");
            payloadValidationResult.put("errorPath", "Data.Initiation.Purpose");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks First Payment Amount Conditions
        if ((requestInitiation.getFirstPaymentAmount() == null && initiation.getFirstPaymentAmount() != null) ||
            (requestInitiation.getFirstPaymentAmount() != null && initiation.getFirstPaymentAmount() == null)) {
            // FirstPaymentAmount is checked here with a symmetric presence rule. Amount and
            // currency are then compared in separate steps, so a currency difference reports the
            // Currency sub-path.
            if (log.isDebugEnabled()) {
                log.debug("First Payment Amount isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "First Payment Amount isn't present in the request or" +
                                                    " in the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.FirstPaymentAmount");
            return payloadValidationResult;
        } else if (requestInitiation.getFirstPaymentAmount() == null) {
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // Both sides hold a first payment amount; the amount must be a non-empty equal string.
            FirstPaymentAmount req = requestInitiation.getFirstPaymentAmount();
            FirstPaymentAmount init = initiation.getFirstPaymentAmount();

            // Checks Amount conditions
            if (StringUtils.isEmpty(req.getAmount()) || StringUtils.isEmpty(init.getAmount()) ||
                   !req.getAmount().equals(init.getAmount())) {
                if (log.isDebugEnabled()) {
                    log.debug("First Payment Amount does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "First Payment Amount does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.FirstPaymentAmount");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Checks Currency conditions
            if (req.getCurrency() == null || init.getCurrency() == null || !req.getCurrency().equals(init.getCurrency())) {
                if (log.isDebugEnabled()) {
                    log.debug("First Payment Currency does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "First Payment Currency does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.FirstPaymentAmount.Currency");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Checks Final Payment Amount Conditions
        if ((requestInitiation.getFinalPaymentAmount() == null && initiation.getFinalPaymentAmount() != null) ||
            (requestInitiation.getFinalPaymentAmount() != null && initiation.getFinalPaymentAmount() == null)) {
            // FinalPaymentAmount presence must agree. When both hold one, the amount is compared
            // as a mandatory non-empty string and the currency by null test and equals.
            if (log.isDebugEnabled()) {
                log.debug("Final Payment Amount isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Final Payment Amount isn't present in the request or in the" +
                                                    " consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.FinalPaymentAmount");
            return payloadValidationResult;
        } else if (requestInitiation.getFinalPaymentAmount() == null) {
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // req and init are the submitted and consented final payment amounts; the amount check
            // runs before the currency check.
            FinalPaymentAmount req = requestInitiation.getFinalPaymentAmount();
            FinalPaymentAmount init = initiation.getFinalPaymentAmount();

            // Checks Amount conditions
            if (StringUtils.isEmpty(req.getAmount()) || StringUtils.isEmpty(init.getAmount()) ||
                   !req.getAmount().equals(init.getAmount())) {
                if (log.isDebugEnabled()) {
                    log.debug("Final Payment Amount does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Final Payment Amount does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.FinalPaymentAmount");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Checks CurrencyCode conditions
            if (req.getCurrency() == null || init.getCurrency() == null || !req.getCurrency().equals(init.getCurrency())) {
                if (log.isDebugEnabled()) {
                    log.debug("Final Payment Currency does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Final Payment Currency does not match ");
                payloadValidationResult.put("errorPath", "Data.Initiation.FinalPaymentAmount.Currency");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Checks Recurring Payment Amount Conditions
        if ((requestInitiation.getRecurringPaymentAmount() == null &&
             initiation.getRecurringPaymentAmount() != null) ||
            (requestInitiation.getRecurringPaymentAmount() != null &&
             initiation.getRecurringPaymentAmount() == null)) {
            // RecurringPaymentAmount follows the same rules as FinalPaymentAmount, with failures
            // reported under its own path.
            if (log.isDebugEnabled()) {
                log.debug("Recurring Payment Amount isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Recurring Payment Amount isn't present in the request or in" +
                                                    " the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.RecurringPaymentAmount");
            return payloadValidationResult;
        } else if (requestInitiation.getRecurringPaymentAmount() == null) {
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // Both recurring amounts are present; the amount must be non-empty and equal before
            // the currency is compared.
            RecurringPaymentAmount req = requestInitiation.getRecurringPaymentAmount();
            RecurringPaymentAmount init = initiation.getRecurringPaymentAmount();

            // Checks Amount conditions
            if (StringUtils.isEmpty(req.getAmount()) || StringUtils.isEmpty(init.getAmount()) ||
                   !req.getAmount().equals(init.getAmount())) {
                if (log.isDebugEnabled()) {
                    log.debug("Recurring Payment Amount does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Recurring Payment Amount does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.RecurringPaymentAmount");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Checks CurrencyCode condition
            if (req.getCurrency() == null || init.getCurrency() == null || !req.getCurrency().equals(init.getCurrency())) {
                if (log.isDebugEnabled()) {
                    log.debug("Recurring Payment Currency does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Recurring Payment Currency does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.RecurringPaymentAmount.Currency");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Checks Exchange Rate Information Conditions
        if ((requestInitiation.getExchangeRateInformation() == null && initiation.getExchangeRateInformation() != null) ||
            (requestInitiation.getExchangeRateInformation() != null && initiation.getExchangeRateInformation() == null)) {
            // Exchange rate information must be present on both sides or on neither.
            if (log.isDebugEnabled()) {
                log.debug("Exchange Rate Information isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            // This is the one presence failure in validateInitiation that reports
            // UK.OBIE.Field.Missing instead of UK.OBIE.Resource.ConsentMismatch. Callers that map
            // codes to responses see a different code for it.
            payloadValidationResult.put("errorCode", "UK.OBIE.Field.Missing");
            payloadValidationResult.put("errorMsg", "Exchange Rate Information isn't present in the request or" +
                                                    " in the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.ExchangeRateInformation");
            return payloadValidationResult;
        } else if (requestInitiation.getExchangeRateInformation() == null) {
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // Both sides are present. Unit currency is mandatory text, ExchangeRate is checked for
            // presence and then equality, RateType is required on both sides, and
            // ContractIdentification is optional.
            ExchangeRate req = requestInitiation.getExchangeRateInformation();
            ExchangeRate init = initiation.getExchangeRateInformation();

            // Checks Unit Currency conditions
            if (StringUtils.isEmpty(req.getUnitCurrency()) || StringUtils.isEmpty(init.getUnitCurrency()) ||
                !req.getUnitCurrency().equals(init.getUnitCurrency())) {
                // UnitCurrency must be non-empty on both sides and identical, so both empty fails.
                if (log.isDebugEnabled()) {
                    log.debug("Exchange Rate Unit Currency does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Exchange Rate Unit Currency does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.ExchangeRateInformation.UnitCurrency");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Checks Exchange Rate conditions
            if ((req.getExchangeRate() == null && init.getExchangeRate() != null) ||
                (req.getExchangeRate() != null && init.getExchangeRate() == null)) {
                // ExchangeRate may be absent on both sides, but present on only one side is a
                // mismatch.
                if (log.isDebugEnabled()) {
                    log.debug("Exchange Rate isn't present in the request or in the consent");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Exchange Rate isn't present in the request or in the"
                                                        + " consent");
                payloadValidationResult.put("errorPath", "Data.Initiation.ExchangeRateInformation.ExchangeRate");
                return payloadValidationResult;
            } else if (req.getExchangeRate() == null) {
                payloadValidationResult.put("isValidPayload", true);
            } else {
                // Both rates are present, and they must be equal by their equals method.
                if (!(req.getExchangeRate().equals(init.getExchangeRate()))) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exchange Rate does not match");
                    }
                    payloadValidationResult.put("isValidPayload", false);
                    payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                    payloadValidationResult.put("errorMsg", "Exchange Rate does not match");
                    payloadValidationResult.put("errorPath", "Data.Initiation.ExchangeRateInformation.ExchangeRate");
                    return payloadValidationResult;
                }
                payloadValidationResult.put("isValidPayload", true);
            }

            // Checks RateType conditions
            if ((req.getRateType() == null || init.getRateType() == null) ||
                !req.getRateType().equals(init.getRateType())) {
                // RateType must be non-null on both sides. Unlike ExchangeRate, absence on both
                // sides is a mismatch here, not a pass.
                if (log.isDebugEnabled()) {
                    log.debug("Exchange Rate Type does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Exchange Rate Type does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.ExchangeRateInformation.RateType");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Checks Contract Identification conditions
            if (!isOptionalFieldMatching(req.getContractIdentification(), init.getContractIdentification())) {
                if (log.isDebugEnabled()) {
                    log.debug("Exchange Rate Contract Identification does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Exchange Rate Contract Identification does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.ExchangeRateInformation" +
                                                         ".ContractIdentification");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }

        // Checks Creditor Conditions
        if ((requestInitiation.getCreditor() == null && initiation.getCreditor() != null) ||
            (requestInitiation.getCreditor() != null && initiation.getCreditor() == null)) {
            // Creditor presence must agree between submission and consent.
            if (log.isDebugEnabled()) {
                log.debug("Creditor aren't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Creditor aren't present in the request or in the consent");
            payloadValidationResult.put("errorPath", "Data.Initiation.Creditor");
            return payloadValidationResult;
        } else if (requestInitiation.getCreditor() == null) {
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // Both creditors are present. The name is checked as mandatory text, then the postal
            // addresses are handed to isvalidAddress.
            Creditor req = requestInitiation.getCreditor();
            Creditor init = initiation.getCreditor();

            // Checks Name conditions
            if (StringUtils.isEmpty(req.getName()) || StringUtils.isEmpty(init.getName()) ||
                !req.getName().equals(init.getName())) {
                // An empty creditor name on both sides fails, as with the other mandatory fields.
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Name is not matching");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Creditor Name is not matching");
                payloadValidationResult.put("errorPath", "Data.Initiation.Creditor.Name");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Checks Postal Address Conditions
            if (!isvalidAddress(req.getPostalAddress(), init.getPostalAddress())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Address does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Postal Address does not match");
                payloadValidationResult.put("errorPath", "Data.Initiation.Creditor.DeliveryAddress");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);
        }
        // Reaching this point means every check passed, and the last branch taken set
        // isValidPayload to true.
        return payloadValidationResult;
    }

    /**
     * Compares the submitted Risk with the consent's Risk in a fixed order: payment context code,
     * merchant category code, merchant customer identification, then delivery address. It returns
     * at the first mismatch with the same four-key result shape as validateInitiation.
     */
    public JSONObject validateRisk(Risk requestRisk, Risk risk) {
        // Starts as a failure with empty error fields. Every path that reaches the final return
        // has set the flag to true.
        JSONObject payloadValidationResult = new JSONObject();
        payloadValidationResult.put("isValidPayload", false);
        payloadValidationResult.put("errorCode", "");
        payloadValidationResult.put("errorMsg", "");
        payloadValidationResult.put("errorPath", "");

        // A null request or consent risk yields false with empty error fields, the only failure
        // here without a path.
        if (requestRisk == null || risk == null) {
            return payloadValidationResult;
        }

        // The first three risk fields are optional text, so null and "" are equivalent and present
        // values must be identical.
        if (!isOptionalFieldMatching(requestRisk.getPaymentContextCode(), risk.getPaymentContextCode())) {
            if (log.isDebugEnabled()) {
                log.debug("Risk Payment Context Code does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Risk Payment Context Code does not match");
            payloadValidationResult.put("errorPath", "Data.Risk.PaymentContextCode");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        if (!isOptionalFieldMatching(requestRisk.getMerchantCategoryCode(), risk.getMerchantCategoryCode())) {
            if (log.isDebugEnabled()) {
                log.debug("Merchant Category Code does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Merchant Category Code does not match");
            payloadValidationResult.put("errorPath", "Data.Risk.MerchantCategoryCode");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        if (!isOptionalFieldMatching(requestRisk.getMerchantCustomerIdentification(),
                                     risk.getMerchantCustomerIdentification())) {
            if (log.isDebugEnabled()) {
                log.debug("Risk Merchant Customer Identification does not match");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Risk Merchant Customer Identification does not match");
            payloadValidationResult.put("errorPath", "Data.Risk.MerchantCustomerIdentification");
            return payloadValidationResult;
        }
        payloadValidationResult.put("isValidPayload", true);

        // Checks Delivery Address Conditions
        if ((requestRisk.getDeliveryAddress() == null && risk.getDeliveryAddress() != null) ||
            (requestRisk.getDeliveryAddress() != null && risk.getDeliveryAddress() == null)) {
            // Delivery address presence must agree. When both sides lack it, the remaining checks
            // are skipped and the method succeeds.
            if (log.isDebugEnabled()) {
                log.debug("Risk Delivery Addresses isn't present in the request or in the consent");
            }
            payloadValidationResult.put("isValidPayload", false);
            payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
            payloadValidationResult.put("errorMsg", "Risk Delivery Addresses isn't present in the request or" +
                                                    " in the consent");
            payloadValidationResult.put("errorPath", "Data.Risk.Address");
            return payloadValidationResult;
        } else if (requestRisk.getDeliveryAddress() == null) {
            // No delivery address on either side, so the risk comparison ends successfully.
            payloadValidationResult.put("isValidPayload", true);
        } else {
            // da is the consent's delivery address. Every sub-field failure below reports the same
            // path, Data.Risk.Address, so only errorMsg tells which field differed.
            DeliveryAddress req = requestRisk.getDeliveryAddress();
            DeliveryAddress da = risk.getDeliveryAddress();

            // Street name, building number, post code, town name and country are each optional
            // text checks, run in that order.
            if (!isOptionalFieldMatching(req.getStreetName(), da.getStreetName())) {
                if (log.isDebugEnabled()) {
                    log.debug("Risk Street Name does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Risk Street Name does not match");
                payloadValidationResult.put("errorPath", "Data.Risk.Address");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            if (!isOptionalFieldMatching(req.getBuildingNumber(), da.getBuildingNumber())) {
                if (log.isDebugEnabled()) {
                    log.debug("Risk Building Number does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Risk Building Number does not match");
                payloadValidationResult.put("errorPath", "Data.Risk.Address");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            if (!isOptionalFieldMatching(req.getPostCode(), da.getPostCode())) {
                if (log.isDebugEnabled()) {
                    log.debug("Risk Post Code does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Risk Post Code does not match");
                payloadValidationResult.put("errorPath", "Data.Risk.Address");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            if (!isOptionalFieldMatching(req.getTownName(), da.getTownName())) {
                if (log.isDebugEnabled()) {
                    log.debug("Risk Town Name does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Risk Town Name does not match");
                payloadValidationResult.put("errorPath", "Data.Risk.Address");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            if (!isOptionalFieldMatching(req.getCountry(), da.getCountry())) {
                if (log.isDebugEnabled()) {
                    log.debug("Risk Country does not match");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Risk Country does not match");
                payloadValidationResult.put("errorPath", "Data.Risk.Address");
                return payloadValidationResult;
            }
            payloadValidationResult.put("isValidPayload", true);

            // Checks Address Line conditions
            if ((req.getAddressLine() != null && da.getAddressLine() == null) ||
                (req.getAddressLine() == null && da.getAddressLine() != null)) {
                // AddressLine must be present on both sides or on neither.
                if (log.isDebugEnabled()) {
                    log.debug("Risk Address Lines aren't present in the request or consent");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Risk Address Lines aren't present in the request or" +
                                                        " consent");
                payloadValidationResult.put("errorPath", "Data.Risk.Address");
                return payloadValidationResult;
            } else if (req.getAddressLine() == null) {
                payloadValidationResult.put("isValidPayload", true);
            } else {
                // containsAll works in one direction only. The submitted lines must include every
                // consent line, order is ignored, and extra submitted lines still pass. For
                // example, request [A,B,C] against consent [A,B] passes, while request [A] against
                // consent [A,B] fails.
                if (!req.getAddressLine().containsAll(da.getAddressLine())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Risk Address Line does not match");
                    }
                    payloadValidationResult.put("isValidPayload", false);
                    payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                    payloadValidationResult.put("errorMsg", "Risk Address Line does not match");
                    payloadValidationResult.put("errorPath", "Data.Risk.Address");
                    return payloadValidationResult;
                }
                payloadValidationResult.put("isValidPayload", true);
            }

            // Checks Country Sub Division conditions
            if ((req.getCountrySubDivision() != null && da.getCountrySubDivision() == null) ||
                (req.getCountrySubDivision() == null && da.getCountrySubDivision() != null)) {
                // CountrySubDivision uses the same presence rule as the address lines.
                if (log.isDebugEnabled()) {
                    log.debug("Risk Country Sub Division isn't present either in the request or consent");
                }
                payloadValidationResult.put("isValidPayload", false);
                payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                payloadValidationResult.put("errorMsg", "Risk Country Sub Division isn't present either in the" +
                                                        " request or consent");
                payloadValidationResult.put("errorPath", "Data.Risk.Address");
                return payloadValidationResult;
            } else if (req.getCountrySubDivision() == null) {
                payloadValidationResult.put("isValidPayload", true);
            } else {
                // The same one-directional containsAll rule as the address lines: each consent
                // entry must appear among the submitted entries.
                if (!req.getCountrySubDivision().containsAll(da.getCountrySubDivision())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Risk Country Sub Division does not match");
                    }
                    payloadValidationResult.put("isValidPayload", false);
                    payloadValidationResult.put("errorCode", "UK.OBIE.Resource.ConsentMismatch");
                    payloadValidationResult.put("errorMsg", "Country Sub Division does not match");
                    payloadValidationResult.put("errorPath", "Data.Risk.Address");
                    return payloadValidationResult;
                }
                payloadValidationResult.put("isValidPayload", true);
            }
        }
        // All risk checks passed, and the last branch taken set isValidPayload to true.
        return payloadValidationResult;
    }

    /**
     * Returns true when both strings are empty (null or "") or both are non-empty and equal. For
     * example, (null, "") gives true, ("GBP", "GBP") gives true, ("GBP", null) gives false and
     * ("GBP", "EUR") gives false. The comparison is case-sensitive and untrimmed, so " " counts as
     * a non-empty value.
     */
    private boolean isOptionalFieldMatching(String a, String b) {
        // The first two clauses catch a value on one side only. The third runs only when both
        // values are non-empty, so a.equals(b) is never called with a null a.
        if ((StringUtils.isEmpty(a) && !StringUtils.isEmpty(b)) || (!StringUtils.isEmpty(a) && StringUtils.isEmpty(b))
            || (!StringUtils.isEmpty(a) && !a.equals(b))) {
            return false;
        }
        return true;
    }

    /**
     * Compares two postal addresses field by field. It returns false at the first difference, and
     * true when both are null or all fields agree. It writes no error details, so the caller
     * chooses the reported path.
     */
    private boolean isvalidAddress(PostalAddress reqAdd, PostalAddress initAdd) {

        // isValid starts false, but every path that reaches the final return has set it to true.
        // The method's false results therefore come only from the early returns.
        boolean isValid = false;
        // Checks Postal Address conditions
        if ((reqAdd == null && initAdd != null) || (reqAdd != null && initAdd == null)) {
            // An address on one side only is a mismatch.
            if (log.isDebugEnabled()) {
                log.debug("Postal Address isn't present in the request or in the consent");
            }
            return false;
        } else if (reqAdd == null) {
            isValid = true;
        } else {
            // Checks run in this order: address type, department, sub department, street name,
            // building number, post code, town name and country, all as optional text. Address
            // lines and country sub division follow.
            PostalAddress reqAd = reqAdd;
            PostalAddress initAd = initAdd;

            // Checks Address Type conditions
            if (!isOptionalFieldMatching(reqAd.getAddressType(), initAd.getAddressType())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Address Type does not match");
                }
                return false;
            }
            isValid = true;

            // Checks Department conditions
            if (!isOptionalFieldMatching(reqAd.getDepartment(), initAd.getDepartment())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Address Department does not match");
                }
                return false;
            }
            isValid = true;

            // Checks SubDepartment conditions
            if (!isOptionalFieldMatching(reqAd.getSubDepartment(), initAd.getSubDepartment())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Address Sub Department does not match");
                }
                return false;
            }
            isValid = true;

            // Checks Street Name conditions
            if (!isOptionalFieldMatching(reqAd.getStreetName(), initAd.getStreetName())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Street Names does not match");
                }
                return false;
            }
            isValid = true;

            // Checks Building Number conditions
            if (!isOptionalFieldMatching(reqAd.getBuildingNumber(), initAd.getBuildingNumber())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Building Number does not match");
                }
                return false;
            }
            isValid = true;

            // Checks Post Code conditions
            if (!isOptionalFieldMatching(reqAd.getPostCode(), initAd.getPostCode())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Post Code does not match");
                }
                return false;
            }
            isValid = true;

            // Checks Town Name conditions
            if (!isOptionalFieldMatching(reqAd.getTownName(), initAd.getTownName())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Town Name does not match");
                }
                return false;
            }
            isValid = true;

            // Checks Country Name conditions
            if (!isOptionalFieldMatching(reqAd.getCountry(), initAd.getCountry())) {
                if (log.isDebugEnabled()) {
                    log.debug("Postal Country does not match");
                }
                return false;
            }
            isValid = true;

            // Checks Address Line conditions
            if ((reqAd.getAddressLine() != null && initAd.getAddressLine() == null) ||
                (reqAd.getAddressLine() == null && initAd.getAddressLine() != null)) {
                // AddressLine uses the presence rule, then the same one-directional containsAll
                // rule as the risk delivery address.
                if (log.isDebugEnabled()) {
                    log.debug("Postal Address Lines aren't present in the request or consent");
                }
                return false;
            } else if (reqAd.getAddressLine() == null) {
                isValid = true;
            } else {
                if (!reqAd.getAddressLine().containsAll(initAd.getAddressLine())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Postal Address Lines do not match");
                    }
                    return false;
                }
                isValid = true;
            }

            // Checks Country Sub Division conditions
            if ((reqAd.getCountrySubDivision() != null && initAd.getCountrySubDivision() == null) ||
                (reqAd.getCountrySubDivision() == null && initAd.getCountrySubDivision() != null)) {
                // CountrySubDivision must be present on both sides or on neither.
                if (log.isDebugEnabled()) {
                    log.debug("Postal Country Sub Division isn't present either in the request or consent");
                }
                return false;
            } else if (reqAd.getCountrySubDivision() == null) {
                isValid = true;
            } else {
                // The risk delivery address compares its subdivision with containsAll, but here
                // the postal subdivision must be equal as a whole by equals.
                if (!reqAd.getCountrySubDivision().equals(initAd.getCountrySubDivision())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Postal Country Sub Division does not match");
                    }
                    return false;
                }
                isValid = true;
            }
        }
        // Reached only when no check failed; isValid is true at this point.
        return isValid;
    }

}
