package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.ExecutionRuleEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.FrequencyEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.StatusReasonInformationEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.TransactionStatusEnum;

import java.util.List;

/**
 * CreditTransferTransaction
 * <p>
 * Credit transfer transaction details to be used for initiating the payment.
 */
public class PaymentRequestBodyCreditTransferTransaction {

    /**
     * Every field starts null and nothing here validates or defaults it, so callers must
     * null-check each optional part before using it.
     */
    private PaymentRequestBodyPaymentId paymentId = null;

    /**
     * Dates are held as raw strings. This class neither parses nor checks their format, so any
     * ordering against endDate has to happen elsewhere.
     */
    private String requestedExecutionDate = null;

    private String endDate = null;

    private ExecutionRuleEnum executionRule = null;

    private FrequencyEnum frequency = null;

    private PaymentRequestBodyInstructedAmount instructedAmount = null;

    private Beneficiary beneficiary = null;

    private PaymentRequestBodyPerson ultimateCreditor = null;

    /**
     * The setter keeps the caller's list itself rather than a copy, so later changes to that list
     * show through the getter.
     */
    private List<String> regulatoryReportingCodes = null;

    /**
     * Stored by reference like regulatoryReportingCodes. A null here and an empty list stay
     * distinct values.
     */
    private List<String> remittanceInformation = null;

    /**
     * Status and reason are independent fields. Nothing here requires a reason to accompany a
     * status or clears one when the other changes.
     */
    private TransactionStatusEnum transactionStatus = null;

    private StatusReasonInformationEnum statusReasonInformation = null;

    public PaymentRequestBodyPaymentId getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(PaymentRequestBodyPaymentId paymentId) {
        this.paymentId = paymentId;
    }

    /**
     * Requested execution shall be not before requestedExecutionDate immediately at ASPSP's
     * discretion, Or as soon as possible (based on data in the message).
     *
     * @return requestedExecutionDate
     */
    public String getRequestedExecutionDate() {
        return requestedExecutionDate;
    }

    public void setRequestedExecutionDate(String requestedExecutionDate) {
        this.requestedExecutionDate = requestedExecutionDate;
    }

    /**
     * Amount of money to be transferred, before transaction charges.
     *
     * @return instructedAmount
     */
    public PaymentRequestBodyInstructedAmount getInstructedAmount() {
        return instructedAmount;
    }

    public void setInstructedAmount(PaymentRequestBodyInstructedAmount instructedAmount) {
        this.instructedAmount = instructedAmount;
    }

    /**
     * Transfer details to be used by the creditor.
     *
     * @return remittanceInformation
     */
    public List<String> getRemittanceInformation() {
        return remittanceInformation;
    }

    /**
     * The caller's list is stored as given, and null is accepted.
     */
    public void setRemittanceInformation(List<String> remittanceInformation) {
        this.remittanceInformation = remittanceInformation;
    }

    /**
     * Optional field, ISO20022 code identifying the current transactionStatus of the transfer.
     *
     * @return transactionStatus
     */
    public TransactionStatusEnum getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(TransactionStatusEnum transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    /**
     * ASPSP is checking an enumerated list of reason information.
     *
     * @return statusReasonInformation
     */
    public StatusReasonInformationEnum getStatusReasonInformation() {
        return statusReasonInformation;
    }

    public void setStatusReasonInformation(StatusReasonInformationEnum statusReasonInformation) {
        this.statusReasonInformation = statusReasonInformation;
    }

    /**
     * End date of the period for which Standing order should be executed (if no end-date is provided,
     * consent is for an infinite term)
     *
     * @return endDate
     */
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Execution rule to be applied in case of weekend/holiday. Enumeration of: - following,
     * - preceding, - last.
     *
     * @return executionRule
     */
    public ExecutionRuleEnum getExecutionRule() {
        return executionRule;
    }

    public void setExecutionRule(ExecutionRuleEnum executionRule) {
        this.executionRule = executionRule;
    }

    /**
     * Frequency of the payment. Minimum recurring occurrence is once per seven calendar days.
     * Enumeration of: - Weekly, - EveryTwoWeeks, - Monthly, - EveryTwoMonths, - Quarterly,
     * - SemiAnnual, - Annual.The following ISO20022 codes are not supported: - EvryDay,
     * - TwicePerMonth, - FourWeeks.
     *
     * @return frequency
     */
    public FrequencyEnum getFrequency() {
        return frequency;
    }

    /**
     * Nothing here checks frequency against endDate or executionRule. Any combination, including
     * all null, can be set.
     */
    public void setFrequency(FrequencyEnum frequency) {
        this.frequency = frequency;
    }

    public Beneficiary getBeneficiary() {
        return beneficiary;
    }

    public void setBeneficiary(Beneficiary beneficiary) {
        this.beneficiary = beneficiary;
    }

    public PaymentRequestBodyPerson getUltimateCreditor() {
        return ultimateCreditor;
    }

    public void setUltimateCreditor(PaymentRequestBodyPerson ultimateCreditor) {
        this.ultimateCreditor = ultimateCreditor;
    }

    public List<String> getRegulatoryReportingCodes() {
        return regulatoryReportingCodes;
    }

    public void setRegulatoryReportingCodes(List<String> regulatoryReportingCodes) {
        this.regulatoryReportingCodes = regulatoryReportingCodes;
    }
}
