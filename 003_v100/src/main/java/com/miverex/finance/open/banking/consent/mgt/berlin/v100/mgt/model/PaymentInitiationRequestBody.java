package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.FrequencyEnum;

/**
 * Model for response
 */
public class PaymentInitiationRequestBody {
    /**
     * All fields start null. Dates and times are plain Strings, and no format or ordering between
     * startDate and endDate is enforced here.
     */
    private PaymentInitiationRequestBodyInstructedAmount instructedAmount = null;
    /**
     * Debtor and creditor accounts share the same type, so swapping setDebtorAccount and
     * setCreditorAccount compiles silently.
     */
    private PaymentInitiationRequestBodyAccount debtorAccount = null;
    private String creditorName = null;
    private PaymentInitiationRequestBodyAccount creditorAccount = null;
    private String remittanceInformationUnstructured = null;
    /**
     * The first applicable day of execution from this date is the first payment.
     */
    private String startDate = null;
    /**
     * Defines the rule if end-date is given is given which is “on the day” or “before the day”. The attribute
     * executionRule may only be used if startDate and indicator endDate are addressed.
     * Permited values are following
     * - "following" (Further SEPA instant credit transfers will be created based on the processing times agreed in the
     * starting SEPA instant credit transfer. If a payment instruction cannot be executed on the booking date, this
     * execution will be rejected)
     * - "preceeding" (Further SEPA instant credit transfers will be created based on the processing times agreed in
     * the starting SEPA instant credit transfer. If a payment instruction cannot be executed on the booking date,
     * the last actual booking date within the month will be used.)
     */
    private String executionRule = null;
    /**
     * The last applicable day of execution if it is given the end-date is included
     */
    private String endDate = null;
    /**
     * frequency, startDate, endDate, executionRule and dayOfExecution describe repeating
     * execution. Per the executionRule comment, that rule applies only with startDate and endDate.
     * The setters accept each value independently.
     */
    private FrequencyEnum frequency = null;
    /**
     * A String, so no day-of-month range is enforced here.
     */
    private String dayOfExecution = null;
    /**
     * This parameter might be ignored by the ASPSP. The execution date is added in the
     * response in the ASPSP-Profile, if maintained there:
     * If supported, a SCT with execution date will be executed.
     * If a dated SCT is not supported, then a SCT with the next possible execution date
     * is initiated.
     */
    private String requestedExecutionDate = null;
    /**
     * This parameter might be ignored by the ASPSP. The execution time is added in the
     * response in the ASPSP-Profile, if maintained there: If supported, a SCT with requestedExecutionTime will
     * be executed. If a timed SCT is not supported, the rejection ‘FORMAT ERROR’ is raised
     */

    private String requestedExecutionTime = null;

    /**
     * May return null. Per the field comment, the value may also be ignored downstream.
     */
    public String getRequestedExecutionTime() {
        return requestedExecutionTime;
    }

    public PaymentInitiationRequestBodyInstructedAmount getInstructedAmount() {
        return instructedAmount;
    }

    public PaymentInitiationRequestBodyAccount getDebtorAccount() {
        return debtorAccount;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public PaymentInitiationRequestBodyAccount getCreditorAccount() {
        return creditorAccount;
    }

    public String getRemittanceInformationUnstructured() {
        return remittanceInformationUnstructured;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getExecutionRule() {
        return executionRule;
    }

    public String getEndDate() {
        return endDate;
    }

    public FrequencyEnum getFrequency() {
        return frequency;
    }

    public String getDayOfExecution() {
        return dayOfExecution;
    }

    public String getRequestedExecutionDate() {
        return requestedExecutionDate;
    }

    /**
     * Keeps the passed reference, not a copy, so later changes to that object show through this
     * body.
     */
    public void setInstructedAmount(PaymentInitiationRequestBodyInstructedAmount instructedAmount) {
        this.instructedAmount = instructedAmount;
    }

    public void setDebtorAccount(PaymentInitiationRequestBodyAccount debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

    public void setCreditorName(String creditorName) {
        this.creditorName = creditorName;
    }

    public void setCreditorAccount(PaymentInitiationRequestBodyAccount creditorAccount) {
        this.creditorAccount = creditorAccount;
    }

    public void setRemittanceInformationUnstructured(String remittanceInformationUnstructured) {
        this.remittanceInformationUnstructured = remittanceInformationUnstructured;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Stored as given. The permitted values listed on the field are not checked here.
     */
    public void setExecutionRule(String executionRule) {
        this.executionRule = executionRule;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFrequency(FrequencyEnum frequency) {
        this.frequency = frequency;
    }

    public void setDayOfExecution(String dayOfExecution) {
        this.dayOfExecution = dayOfExecution;
    }

    public void setRequestedExecutionDate(String requestedExecutionDate) {
        this.requestedExecutionDate = requestedExecutionDate;
    }

    public void setRequestedExecutionTime(String requestedExecutionTime) {
        this.requestedExecutionTime = requestedExecutionTime;
    }
}
