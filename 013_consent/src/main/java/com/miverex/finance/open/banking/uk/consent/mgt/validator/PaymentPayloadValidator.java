/*
 * Checks a payment consent request against a set of field rules and collects every failure instead
 * of stopping at the first. validatePaymentPayload first checks the initiation dates, amounts and
 * authorisation completion date. When risk, data and initiation are all present, it then checks
 * the creditor and debtor accounts and agents, the exchange rate information, the local instrument
 * and the risk context. Each failed rule calls generateValidationError, which appends a JSON
 * object holding errorCode, errorMsg and errorPath to the errorList field; the private helpers
 * only return booleans. validateMaxFutureDate and validateMaxInstructedAmount are separate public
 * checks against limits read from UKSpecConfigParser.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Authorisation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.CreditorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.CreditorAgent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAgent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ExchangeRate;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FinalPaymentAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FirstPaymentAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.RecurringPaymentAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Risk;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class PaymentPayloadValidator {
    private static final String EcommerceGoods = "EcommerceGoods";
    private static final String EcommerceServices = "EcommerceServices";
    /**
     * Six sort code digits followed by eight account number digits, so exactly 14 digits, e.g.
     * 12345612345678.
     */
    private static final String sortCodePattern = "^[0-9]{6}[0-9]{8}$";
    private static final String SORT_CODE_ACCOUNT_NUMBER = "SortCodeAccountNumber";
    private static final String UK_OBIE_SORT_CODE_ACCOUNT_NUMBER = "UK.OBIE.SortCodeAccountNumber";
    private static final String INTERNATIONAL_STANDING_ORDER_CONSENTS = "international-standing-order-consents";
    private static final String BICFI = "BICFI";
    private static final String PERSON_TO_PERSON = "PersonToPerson";
    private static final String PARTY_TO_PARTY = "PartyToParty";
    private static final String ACTUAL_RATE_TYPE = "Actual";
    private static final String INDICATIVE_RATE_TYPE = "Indicative";
    private static final String AGREED_RATE_TYPE = "Agreed";
    /**
     * Shared result list that is only ever appended to, never cleared, so entries added by earlier
     * calls on the same instance remain in what validatePaymentPayload returns.
     */
    public List<JSONObject> errorList = new ArrayList<>();
    /**
     * Scheme names accepted for both creditor and debtor accounts; a name outside this array, null
     * included, raises UK.OBIE.Unsupported.Scheme.
     */
    private static final String[] schemeNames = {"SortCodeAccountNumber", "IBAN", "UK.OBIE.SortCodeAccountNumber", "UK.OBIE.IBAN", "UK.OBIE.BBAN", "UK.OBIE.PAN", "UK.OBIE.Paym"};
    /**
     * Local instrument values accepted by validateLocalInstrument; matching is exact and
     * case-sensitive.
     */
    private static final String[] LocalInstrumentList = {"UK.OBIE.BACS", "UK.OBIE.BalanceTransfer", "UK.OBIE.CHAPS", "UK.OBIE.Euro1", "UK.OBIE.FPS", "UK.OBIE.Link", "UK.OBIE.MoneyTransfer", "UK.OBIE.Paym", "UK.OBIE.SEPACreditTransfer", "UK.OBIE.SEPAInstantCreditTransfer", "UK.OBIE.SWIFT", "UK.OBIE.Target2"};
    private static Log log = LogFactory.getLog(PaymentPayloadValidator.class);

    public List<JSONObject> validatePaymentPayload(PaymentConsentRequest paymentConsentRequest) {
        // Each initiation field is wrapped in Optional so that every rule below runs only when its
        // inputs are present; an absent field raises no error in these date and amount rules.
        Optional<String> firstPaymentDateTime = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getFirstPaymentDateTime());
        Optional<String> finalPaymentDateTime = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getFinalPaymentDateTime());
        Optional<String> recurringPaymentDateTime = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getRecurringPaymentDateTime());
        Optional<RecurringPaymentAmount> recurringPaymentAmount = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getRecurringPaymentAmount());
        Optional<FinalPaymentAmount> finalPaymentAmount = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getFinalPaymentAmount());
        Optional<String> numberOfPayments = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getNoOfPayments());
        Optional<FirstPaymentAmount> firstPaymentAmount = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getFirstPaymentAmount());
        Optional<Authorisation> authorisation = Optional.ofNullable(paymentConsentRequest.getData().getAuthorisation());
        String completionDateTime = "";
        // Completion date checks run only when the authorisation block exists and carries a
        // completion date.
        if (authorisation.isPresent() && authorisation.get().getCompletionDateTime() != null) {
            completionDateTime = authorisation.get().getCompletionDateTime();
            if (!isValid8601(completionDateTime)) {
                if (log.isDebugEnabled()) {
                    log.debug("Completion date is not in valid format");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Not a valid ISO 8601 date-time", "Data.Authorisation.CompletionDateTime", this.errorList);
            }

            // isExecutionDateElapsed returns true only for a date strictly after now, so a past or
            // current date fails here; an unparseable date also returns false, so a badly
            // formatted value gets both the format error above and this one.
            if (!isExecutionDateElapsed(completionDateTime)) {
                if (log.isDebugEnabled()) {
                    log.debug("Completion date is in the past");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Completion Payment Date Time value cannot be set in the past", "Data.Authorisation.CompletionDateTime", this.errorList);
            }
        }

        // Each of the three payment dates gets the same two independent checks, format and
        // not-in-the-past, so a single bad value can add two entries.
        if (firstPaymentDateTime.isPresent() && !isValid8601(firstPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("First payment date is not in valid format");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Not a valid ISO 8601 date-time", "Data.Initiation.FirstPaymentDateTime", this.errorList);
        }

        if (firstPaymentDateTime.isPresent() && !isExecutionDateElapsed(firstPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("First payment date is in the past");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "First Payment Date Time value cannot be set in the past", "Data.Initiation.FirstPaymentDateTime", this.errorList);
        }

        if (finalPaymentDateTime.isPresent() && !isValid8601(finalPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("Final payment date is not in valid format");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Not a valid ISO 8601 date-time", "Data.Initiation.FinalPaymentDateTime", this.errorList);
        }

        if (finalPaymentDateTime.isPresent() && !isExecutionDateElapsed(finalPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("Final payment date is in the past");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Last Payment Date Time value cannot be set in the past", "Data.Initiation.FinalPaymentDateTime", this.errorList);
        }

        if (recurringPaymentDateTime.isPresent() && !isValid8601(recurringPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("Recurring payment date is not in valid format");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Not a valid ISO 8601 date-time", "Data.Initiation.RecurringPaymentDateTime", this.errorList);
        }

        if (recurringPaymentDateTime.isPresent() && !isExecutionDateElapsed(recurringPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("Recurring payment date is in the past");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Recurring Payment Date Time value cannot be set in the past", "Data.Initiation.RecurringPaymentDateTime", this.errorList);
        }

        // validRelativeOrder needs the later date strictly after the earlier one, so equal first
        // and final dates also fail; an unparseable date makes it return false, adding an order
        // error on top of the format error.
        if (firstPaymentDateTime.isPresent() && finalPaymentDateTime.isPresent() && !validRelativeOrder(firstPaymentDateTime.get(), finalPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("Final payment date is before first payment date");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Final Payment Date Time value cannot be before the first payment date time", "Data.Initiation.FinalPaymentDateTime", this.errorList);
        }

        // The recurring date is passed first here, so a final date equal to or before the
        // recurring date is rejected.
        if (recurringPaymentDateTime.isPresent() && finalPaymentDateTime.isPresent() && !validRelativeOrder(recurringPaymentDateTime.get(), finalPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("Final payment date is before recurring payment date");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Final Payment Date Time value cannot be before the recurring payment date time", "Data.Initiation.FinalPaymentDateTime", this.errorList);
        }

        // Argument order is first date then recurring date, so the recurring date must fall
        // strictly after the first payment date.
        if (recurringPaymentDateTime.isPresent() && firstPaymentDateTime.isPresent() && !validRelativeOrder(firstPaymentDateTime.get(), recurringPaymentDateTime.get())) {
            if (log.isDebugEnabled()) {
                log.debug("Recurring payment date is before first payment date");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.InvalidDate", "Recurring Payment Date Time value cannot be before the first payment date time", "Data.Initiation.RecurringPaymentDateTime", this.errorList);
        }

        // Needs all four values present; the error fires only when the recurring date equals the
        // first date and the recurring amount equals the first amount, both compared as strings.
        if (recurringPaymentAmount.isPresent() && recurringPaymentDateTime.isPresent() && firstPaymentAmount.isPresent() && firstPaymentDateTime.isPresent() && !validateRecurringPayment(firstPaymentDateTime.get(), recurringPaymentDateTime.get(), firstPaymentAmount.get().getAmount(), recurringPaymentAmount.get().getAmount())) {
            if (log.isDebugEnabled()) {
                log.debug("Recurring Payment Date Time or recurring payment amount should be different from the first payment date time and first payment amount");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Unexpected", "Recurring Payment Date Time or recurring payment amount should be different from the first payment date time and first payment amount", "Data.Initiation.RecurringPaymentDateTime", this.errorList);
        }

        // A final amount with neither a number of payments nor a final date raises an error;
        // either one being present satisfies the rule.
        if (finalPaymentAmount.isPresent() && !numberOfPayments.isPresent() && !finalPaymentDateTime.isPresent()) {
            if (log.isDebugEnabled()) {
                log.debug("No. of payments or final payment date time is not present in non-open ended standing order");
            }

            this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Expected", "Open ending standing order does not have number of payments or final paymentdatetime", "Data.Initiation.FinalPaymentDateTime", this.errorList);
        }

        // The remaining account, agent and risk rules need both the risk and the initiation, and
        // are skipped entirely when either is missing.
        if (paymentConsentRequest.getRisk() != null && paymentConsentRequest.getData() != null && paymentConsentRequest.getData().getInitiation() != null) {
            Initiation initiation = paymentConsentRequest.getData().getInitiation();
            Risk risk = paymentConsentRequest.getRisk();
            // Only the length of a BICFI identification is checked; agents with other scheme names
            // pass this step.
            if (!this.checkValidityForCreditorAgentIdentification(paymentConsentRequest)) {
                if (log.isDebugEnabled()) {
                    log.debug("Invalid identification for creditor agent with BICFI scheme");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Invalid", "Invalid identifier for BICFI scheme in creditor agent", "Data.Initiation.CreditorAgent", this.errorList);
            }

            Optional<ExchangeRate> exchangeRate = Optional.ofNullable(initiation.getExchangeRateInformation());
            // validateExchangeRateInformation returns false only for the Agreed, Actual or
            // Indicative rate types, so the else branch below is reached only for Actual or
            // Indicative.
            if (exchangeRate.isPresent() && !this.validateExchangeRateInformation(exchangeRate.get())) {
                if ("Agreed".equals(exchangeRate.get().getRateType())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exchange rate and contract identification need to be specified for agreed rate type ");
                    }

                    this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Expected", "Exchange rate and ContractIdentification must be specified for agreed rate type", "Data.Initiation.ExchangeRateInformation", this.errorList);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Exchange rate and contract identification should not be specified for actual or indicative rate type ");
                    }

                    this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Unexpected", "ExchangeRateInformation,must not specify ExchangeRate and/or ContractIdentification when requesting an Actual or Indicative RateType", "Data.Initiation.ExchangeRateInformation", this.errorList);
                }
            }

            // checkCreditorAccount fails only for a sort code scheme whose non-empty
            // identification is not 14 digits; other schemes are checked only by name further
            // down.
            if (!this.checkCreditorAccount(paymentConsentRequest)) {
                if (log.isDebugEnabled()) {
                    log.debug("Creditor Account validations failed.");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Unsupported.AccountIdentifier", "Creditor Account validations failed", "Data.Initiation.CreditorAccount", this.errorList);
            }

            // Null when there is no creditor account; that null is not in schemeNames, so a
            // request without a creditor account still gets the unsupported-scheme error below.
            String schemeName = initiation.getCreditorAccount() != null ? initiation.getCreditorAccount().getSchemeName() : null;
            // Only the UK.OBIE-prefixed sort code name triggers the agent check; the bare
            // SortCodeAccountNumber name does not, although checkCreditorAccount treats both names
            // alike.
            if ("UK.OBIE.SortCodeAccountNumber".equals(schemeName) && !this.checkCreditorAgentValidityForSortCode(paymentConsentRequest)) {
                if (log.isDebugEnabled()) {
                    log.debug("Creditor agent should not be specified when the scheme name is sort code ");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Unexpected", "Creditor agent should not be given if scheme name is sort code", "Data.Initiation.CreditorAgent", this.errorList);
            }

            // A present creditor agent needs either scheme name with identification, or name with
            // postal address.
            if (paymentConsentRequest.getData().getInitiation().getCreditorAgent() != null && !this.validateCreditorAgent(paymentConsentRequest.getData().getInitiation().getCreditorAgent())) {
                if (log.isDebugEnabled()) {
                    log.debug("Must specify either Scheme Name and Identification or Name and Postal Address for creditor agent");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Expected", "Must specify either Scheme Name and Identification or Name and Postal Address for creditor agent", "Data.Initiation.CreditorAgent", this.errorList);
            }

            if (!ArrayUtils.contains(schemeNames, schemeName)) {
                if (log.isDebugEnabled()) {
                    log.debug("Unsupported scheme name");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Unsupported.Scheme", "Invalid scheme name", "Data.Initiation.CreditorAccount.SchemeName", this.errorList);
            }

            // The debtor account is optional; every debtor check, including the scheme name check,
            // is skipped without one.
            if (paymentConsentRequest.getData().getInitiation().getDebtorAccount() != null) {
                if (!this.checkDebtorAccount(paymentConsentRequest)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Debtor Account validations failed.");
                    }

                    this.generateValidationError(new JSONObject(), "UK.OBIE.Unsupported.AccountIdentifier", "Debtor Account validations failed.", "Data.Initiation.DebtorAccount.Identification", this.errorList);
                }

                String debtorAccountSchemeName = paymentConsentRequest.getData().getInitiation().getDebtorAccount().getSchemeName();
                // As on the creditor side, only the UK.OBIE-prefixed sort code name triggers the
                // debtor agent check.
                if ("UK.OBIE.SortCodeAccountNumber".equals(debtorAccountSchemeName) && !this.checkDebtorAgentValidityForSortCode(paymentConsentRequest)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Debtor agent should not be specified when the scheme name is sort code ");
                    }

                    this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Unexpected", "Debtor agent should not be given if scheme name is sort code", "Data.Initiation.DebtorAgent", this.errorList);
                }

                if (!ArrayUtils.contains(schemeNames, debtorAccountSchemeName)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Debtor agent should not be specified when the scheme name is sort code ");
                    }

                    this.generateValidationError(new JSONObject(), "UK.OBIE.Unsupported.Scheme", "Invalid scheme name", "Data.Initiation.DebtorAccount.SchemeName", this.errorList);
                }
            }

            // Both account checks are rerun so the identifications are compared only when both
            // accounts are present and pass their format rules; the comparison is exact, so
            // 12345612345678 on both sides raises an error with the code Invalid Identification.
            if (paymentConsentRequest.getData().getInitiation().getCreditorAccount() != null && this.checkCreditorAccount(paymentConsentRequest) && paymentConsentRequest.getData().getInitiation().getDebtorAccount() != null && this.checkDebtorAccount(paymentConsentRequest) && paymentConsentRequest.getData().getInitiation().getDebtorAccount().getIdentification().equals(paymentConsentRequest.getData().getInitiation().getCreditorAccount().getIdentification())) {
                this.generateValidationError(new JSONObject(), "Invalid Identification", "Debtor Account Identification has to be different from Creditor Account Identification", "Data.Initiation.DebtorAccount.Identification", this.errorList);
            }

            // The value from getLocalInstruments is checked only when present; an absent
            // instrument raises nothing.
            Optional<String> localInstrument = Optional.ofNullable(paymentConsentRequest.getData().getInitiation().getLocalInstruments());
            if (localInstrument.isPresent() && !validateLocalInstrument(localInstrument.get())) {
                if (log.isDebugEnabled()) {
                    log.debug("Unsupported local instrument");
                }

                this.generateValidationError(new JSONObject(), "UK.OBIE.Unsupported.LocalInstrument", "The given local instrument value is not supported", "Data.Initiation.LocalInstrument", this.errorList);
            }

            // The error fires only when both MerchantCategoryCode and
            // MerchantCustomerIdentification are empty; either one alone satisfies this rule.
            if (StringUtils.isNotEmpty(risk.getPaymentContextCode()) && ("EcommerceGoods".equals(risk.getPaymentContextCode()) || "EcommerceServices".equals(risk.getPaymentContextCode()))) {
                if (StringUtils.isEmpty(risk.getMerchantCategoryCode()) && StringUtils.isEmpty(risk.getMerchantCustomerIdentification())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Ecommercegoods or Ecommerce service should have MerchantCategoryCode and MerchantCustomerIdentification ");
                    }

                    this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Missing", "When PaymentContextCode is EcommerceGoods or EcommerceServices,MerchantCategoryCode and MerchantCustomerIdentification should be populated", "Data.Risk", this.errorList);
                }

                // EcommerceGoods additionally needs a delivery address, while EcommerceServices
                // does not.
                if ("EcommerceGoods".equals(risk.getPaymentContextCode()) && risk.getDeliveryAddress() == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("EcommerceGoods context is set, but delivery address is not set, which is mandatory");
                    }

                    this.generateValidationError(new JSONObject(), "UK.OBIE.Field.Missing", "EcommerceGoods context is set, but delivery address is not set", "Data.Risk.Address", this.errorList);
                }
            }
        }

        // Returns the errorList field itself, so changes the caller makes to the list also change
        // the instance's state.
        return this.errorList;
    }

    private boolean checkCreditorAccount(PaymentConsentRequest paymentConsentRequest) {
        boolean isValid = true;
        CreditorAccount creditorAccount = paymentConsentRequest.getData().getInitiation().getCreditorAccount();
        // Fails only when the scheme is SortCodeAccountNumber, with or without the UK.OBIE prefix,
        // and the identification is non-empty but not 14 digits; 123456-1234567 fails, while a
        // missing account, another scheme or an empty identification passes.
        if (creditorAccount != null && ("UK.OBIE.SortCodeAccountNumber".equals(creditorAccount.getSchemeName()) || "SortCodeAccountNumber".equals(creditorAccount.getSchemeName())) && StringUtils.isNotEmpty(creditorAccount.getIdentification()) && (creditorAccount.getIdentification().length() != 14 || !creditorAccount.getIdentification().matches("^[0-9]{6}[0-9]{8}$"))) {
            isValid = false;
        }

        return isValid;
    }

    private boolean checkDebtorAccount(PaymentConsentRequest paymentConsentRequest) {
        DebtorAccount debtorAccount = paymentConsentRequest.getData().getInitiation().getDebtorAccount();
        // Same rule as checkCreditorAccount written as one expression; a null debtor account
        // returns true.
        return debtorAccount != null && ("UK.OBIE.SortCodeAccountNumber".equals(debtorAccount.getSchemeName()) || "SortCodeAccountNumber".equals(debtorAccount.getSchemeName())) && StringUtils.isNotEmpty(debtorAccount.getIdentification()) && (debtorAccount.getIdentification().length() != 14 || !debtorAccount.getIdentification().matches("^[0-9]{6}[0-9]{8}$")) ? false : true;
    }

    private boolean checkCreditorAgentValidityForSortCode(PaymentConsentRequest paymentConsentRequest) {
        // True when the creditor agent is absent or has neither scheme name nor identification; an
        // agent with only name and address passes, but one carrying either scheme name or
        // identification fails.
        boolean isValid = false;
        CreditorAgent creditorAgent = paymentConsentRequest.getData().getInitiation().getCreditorAgent();
        if (creditorAgent == null || StringUtils.isEmpty(creditorAgent.getSchemeName()) && StringUtils.isEmpty(creditorAgent.getIdentification())) {
            isValid = true;
        }

        return isValid;
    }

    private boolean checkDebtorAgentValidityForSortCode(PaymentConsentRequest paymentConsentRequest) {
        // Same rule as checkCreditorAgentValidityForSortCode, applied to the debtor agent.
        boolean isValid = false;
        DebtorAgent debtorAgent = paymentConsentRequest.getData().getInitiation().getDebtorAgent();
        if (debtorAgent == null || StringUtils.isEmpty(debtorAgent.getSchemeName()) && StringUtils.isEmpty(debtorAgent.getIdentification())) {
            isValid = true;
        }

        return isValid;
    }

    public void generateValidationError(JSONObject validationResult, String errorCode, String errorMsg, String errorPath, List<JSONObject> errorList) {
        // Fills the passed object with three keys and appends it to the errorList field, which is
        // the list validatePaymentPayload returns; put replaces any earlier value under the same
        // key.
        validationResult.put("errorCode", errorCode);
        validationResult.put("errorMsg", errorMsg);
        validationResult.put("errorPath", errorPath);
        this.errorList.add(validationResult);
    }

    // A BICFI identification must be 8 or 11 characters long
    private boolean checkValidityForCreditorAgentIdentification(PaymentConsentRequest paymentConsentRequest) {
        // Only a BICFI scheme with a non-empty identification is length-checked: an 8- or
        // 11-character value passes, a 10-character one fails, and a missing agent, another scheme
        // or an empty identification returns true.
        boolean isValid = true;
        CreditorAgent creditorAgent = paymentConsentRequest.getData().getInitiation().getCreditorAgent();
        if (creditorAgent != null) {
            Optional<String> schemeName = Optional.ofNullable(creditorAgent.getSchemeName());
            Optional<String> identification = Optional.ofNullable(creditorAgent.getIdentification());
            if (schemeName.isPresent() && identification.isPresent() && schemeName.get().equals("BICFI") && StringUtils.isNotEmpty(identification.get())) {
                if (identification.get().length() != 8 && identification.get().length() != 11) {
                    isValid = false;
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("BICFI identification value '%s' is of wrong length.", identification));
                    }
                }
            }
        }

        return isValid;
    }

    private boolean validateCreditorAgent(CreditorAgent creditorAgent) {
        // Scheme name plus identification is enough; otherwise both name and postal address must
        // be set, so an agent holding only identification and name fails.
        return creditorAgent.getIdentification() != null && creditorAgent.getSchemeName() != null ? true : creditorAgent.getName() != null && creditorAgent.getPostalAddress() != null;
    }

    // Actual and Indicative rates must not carry a rate or contract id; Agreed rates need both
    private boolean validateExchangeRateInformation(ExchangeRate exchangeRateInformation) {
        // Any rate type other than the three named, null included, falls through to the else
        // branch and returns true.
        boolean isValid = true;
        String rateType = exchangeRateInformation.getRateType();
        Optional<String> contractIdentification = Optional.ofNullable(exchangeRateInformation.getContractIdentification());
        Optional<BigDecimal> exchangeRate = Optional.ofNullable(exchangeRateInformation.getExchangeRate());
        if ("Actual".equals(rateType) || "Indicative".equals(rateType)) {
            if (contractIdentification.isPresent() || exchangeRate.isPresent()) {
                isValid = false;
            }

            return isValid;
        } else {
            // Agreed needs both the exchange rate and the contract identification; missing either
            // one fails.
            if ("Agreed".equals(rateType) && (!exchangeRate.isPresent() || !contractIdentification.isPresent())) {
                isValid = false;
            }

            return isValid;
        }
    }

    /**
     * Accepts a date no later than now plus the configured number of days, measured at the date's
     * own offset; with a configured 30, a date exactly 30 days ahead passes and one a minute later
     * fails. An unparseable date returns false, and a non-integer config value throws
     * NumberFormatException from Integer.parseInt.
     */
    public boolean validateMaxFutureDate(String futureDate) {
        try {
            OffsetDateTime expDate = OffsetDateTime.parse(futureDate);
            OffsetDateTime currDate = OffsetDateTime.now(expDate.getOffset());
            if (log.isDebugEnabled()) {
                log.debug("Provided expiry date is: " + expDate + " current date is: " + currDate);
            }

            OffsetDateTime maxFutureDate = currDate.plusDays(Integer.parseInt(UKSpecConfigParser.getInstance().getMaxFutureDate()));
            if (expDate.compareTo(maxFutureDate) > 0) {
                return false;
            } else {
                return true;
            }
        } catch (DateTimeParseException e) {
            log.error("Error while parsing the date for maximum future date validation", e);
            return false;
        }
    }

    public boolean validateMaxInstructedAmount(String instructedAmount) {
        // Both strings are parsed as double, so a non-numeric value throws NumberFormatException;
        // an amount equal to the configured maximum passes.
        return Double.parseDouble(instructedAmount) <= Double.parseDouble(UKSpecConfigParser.getInstance().getMaxInstructedAmount());
    }

    /**
     * Returns true only when the date is strictly after now; a date equal to now, in the past or
     * unparseable returns false.
     */
    public boolean isExecutionDateElapsed(String executionDateVal) {
        try {
            OffsetDateTime executionDate = OffsetDateTime.parse(executionDateVal);
            // Now is taken at the parsed offset; OffsetDateTime.compareTo orders first by instant,
            // so the offset does not change whether the date is before or after now.
            OffsetDateTime currentDate = OffsetDateTime.now(executionDate.getOffset());
            if (log.isDebugEnabled()) {
                log.debug("Provided execution date is: " + executionDate + " current date is: " + currentDate);
            }

            if (executionDate.compareTo(currentDate) <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (DateTimeParseException e) {
            log.error("Error in the Date Time format", e);
            return false;
        }
    }

    /**
     * OffsetDateTime.parse uses the ISO offset date-time format, so the offset is required: a
     * value ending in Z or +01:00 parses, while the same value with no offset fails. A null
     * argument would throw instead of returning false, but every caller passes a present value.
     */
    private static boolean isValid8601(String dateValue) {
        try {
            OffsetDateTime.parse(dateValue);
            return true;
        } catch (DateTimeParseException e) {
            log.error("Error while parsing the date for maximum future date validation", e);
            return false;
        }
    }

    /**
     * Returns true only when lastDate is strictly after firstDate; equal instants, reversed order
     * or an unparseable string give false.
     */
    private static boolean validRelativeOrder(String firstDate, String lastDate) {
        try {
            OffsetDateTime earlyDate = OffsetDateTime.parse(firstDate);
            OffsetDateTime laterDate = OffsetDateTime.parse(lastDate);
            if (laterDate.compareTo(earlyDate) <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (DateTimeParseException e) {
            log.error("Error in the Date Time format");
            return false;
        }
    }

    private static boolean validateRecurringPayment(String firstPaymenntDateTime, String recurringPaymentDateTime, String firstPaymentAmount, String recurringPaymentAmount) {
        // Returns false only when both pairs match exactly as strings; a change in either value,
        // or a textual difference such as 10.00 against 10.0, passes.
        return !firstPaymenntDateTime.equals(recurringPaymentDateTime) || !firstPaymentAmount.equals(recurringPaymentAmount);
    }

    private static boolean validateLocalInstrument(String localInstrument) {
        // ArrayUtils.contains finds no null entry in this array, so a null value would return
        // false; the only caller passes a present value.
        return ArrayUtils.contains(LocalInstrumentList, localInstrument);
    }
}
