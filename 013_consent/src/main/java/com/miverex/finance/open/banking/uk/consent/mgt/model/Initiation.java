/*
 * Holds the initiation part of a payment consent: identifiers, schedule fields, file fields,
 * amounts, parties and remittance details. All are optional mutable values with no cross-checks,
 * so a standing order, a single payment and a file payment all share this one shape. Every
 * date-time and most amounts and counts stay strings, and the code reading them must parse them.
 * The two file totals are public fields that can be reached both directly and through their
 * accessors.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.math.BigDecimal;

/**
 * Initiation section of a payment consent; the file validators read the number of transactions and the
 * control sum directly.
 */
public class Initiation {

    /**
     * Both identifiers are stored as given; nothing here checks length or uniqueness.
     */
    private String instructionIdentification;
    private String endToEndIdentification;
    /**
     * The field name and its accessor names are used as they stand; nothing maps them to any other
     * name.
     */
    private String localInstruments;
    private String instructionPriority;
    private String purpose;
    private String currencyOfTransfer;
    private String frequency;
    private String reference;
    /**
     * The payment count is text. Code that needs a number must parse it: "12" becomes 12, while
     * null or "twelve" makes Integer.parseInt throw NumberFormatException.
     */
    private String noOfPayments;
    /**
     * The first, recurring, final and requested-execution times are separate strings. No ordering
     * between them, such as first before final, is enforced.
     */
    private String firstPaymentDateTime;
    private String recurringPaymentDateTime;
    private String finalPaymentDateTime;
    private String requestedExecutionDateTime;
    /**
     * The file type, hash and reference are free strings. No hash is computed or compared in this
     * class.
     */
    private String fileType;
    private String fileHash;
    private String fileReference;
    /**
     * The four amount fields use four distinct classes with the same amount and currency shape.
     * They cannot be assigned to one another even though their contents match.
     */
    private InstructedAmount instructedAmount;
    private FirstPaymentAmount firstPaymentAmount;
    private RecurringPaymentAmount recurringPaymentAmount;
    private FinalPaymentAmount finalPaymentAmount;
    /**
     * The bean property name that follows from the accessors is exchangeRateInformation, not the
     * type name ExchangeRate.
     */
    private ExchangeRate exchangeRateInformation;
    /**
     * Debtor and creditor details are separate objects, and each may be null on its own.
     */
    private DebtorAccount debtorAccount;
    private DebtorAgent debtorAgent;
    private Creditor creditor;
    private CreditorAgent creditorAgent;
    private CreditorAccount creditorAccount;
    /**
     * RemittanceInformation compares by value, so two initiations can have their remittance parts
     * checked with equals.
     */
    private RemittanceInformation remittanceInformation;
    /**
     * The transaction count is text, like noOfPayments. For example, "3" must be parsed before
     * comparing it with a counted number of entries.
     */
    public String numberOfTransactions;
    /**
     * When checking the control sum against a total computed from a file, compareTo gives 0 for
     * 10.50 and 10.5, while equals gives false because the scales differ.
     */
    public BigDecimal controlSum;

    public String getInstructionIdentification() {
        return instructionIdentification;
    }

    public void setInstructionIdentification(String instructionIdentification) {
        this.instructionIdentification = instructionIdentification;
    }

    public String getEndToEndIdentification() {
        return endToEndIdentification;
    }

    public void setEndToEndIdentification(String endToEndIdentification) {
        this.endToEndIdentification = endToEndIdentification;
    }

    public String getLocalInstruments() {
        return localInstruments;
    }

    public void setLocalInstruments(String localInstruments) {
        this.localInstruments = localInstruments;
    }

    public String getInstructionPriority() {
        return instructionPriority;
    }

    public void setInstructionPriority(String instructionPriority) {
        this.instructionPriority = instructionPriority;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getCurrencyOfTransfer() {
        return currencyOfTransfer;
    }

    public void setCurrencyOfTransfer(String currencyOfTransfer) {
        this.currencyOfTransfer = currencyOfTransfer;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getNoOfPayments() {
        return noOfPayments;
    }

    public void setNoOfPayments(String noOfPayments) {
        this.noOfPayments = noOfPayments;
    }

    public String getFirstPaymentDateTime() {
        return firstPaymentDateTime;
    }

    public void setFirstPaymentDateTime(String firstPaymentDateTime) {
        this.firstPaymentDateTime = firstPaymentDateTime;
    }

    public String getRecurringPaymentDateTime() {
        return recurringPaymentDateTime;
    }

    public void setRecurringPaymentDateTime(String recurringPaymentDateTime) {
        this.recurringPaymentDateTime = recurringPaymentDateTime;
    }

    public String getFinalPaymentDateTime() {
        return finalPaymentDateTime;
    }

    public void setFinalPaymentDateTime(String finalPaymentDateTime) {
        this.finalPaymentDateTime = finalPaymentDateTime;
    }

    public String getRequestedExecutionDateTime() {
        return requestedExecutionDateTime;
    }

    public void setRequestedExecutionDateTime(String requestedExecutionDateTime) {
        this.requestedExecutionDateTime = requestedExecutionDateTime;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getFileReference() {
        return fileReference;
    }

    public void setFileReference(String fileReference) {
        this.fileReference = fileReference;
    }

    public InstructedAmount getInstructedAmount() {
        return instructedAmount;
    }

    public void setInstructedAmount(InstructedAmount instructedAmount) {
        this.instructedAmount = instructedAmount;
    }

    public FirstPaymentAmount getFirstPaymentAmount() {
        return firstPaymentAmount;
    }

    public void setFirstPaymentAmount(FirstPaymentAmount firstPaymentAmount) {
        this.firstPaymentAmount = firstPaymentAmount;
    }

    public RecurringPaymentAmount getRecurringPaymentAmount() {
        return recurringPaymentAmount;
    }

    public void setRecurringPaymentAmount(RecurringPaymentAmount recurringPaymentAmount) {
        this.recurringPaymentAmount = recurringPaymentAmount;
    }

    public FinalPaymentAmount getFinalPaymentAmount() {
        return finalPaymentAmount;
    }

    public void setFinalPaymentAmount(FinalPaymentAmount finalPaymentAmount) {
        this.finalPaymentAmount = finalPaymentAmount;
    }

    public ExchangeRate getExchangeRateInformation() {
        return exchangeRateInformation;
    }

    public void setExchangeRateInformation(ExchangeRate exchangeRateInformation) {
        this.exchangeRateInformation = exchangeRateInformation;
    }

    public DebtorAccount getDebtorAccount() {
        return debtorAccount;
    }

    public void setDebtorAccount(DebtorAccount debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

    public DebtorAgent getDebtorAgent() {
        return debtorAgent;
    }

    public void setDebtorAgent(DebtorAgent debtorAgent) {
        this.debtorAgent = debtorAgent;
    }

    public Creditor getCreditor() {
        return creditor;
    }

    public void setCreditor(Creditor creditor) {
        this.creditor = creditor;
    }

    public CreditorAgent getCreditorAgent() {
        return creditorAgent;
    }

    public void setCreditorAgent(CreditorAgent creditorAgent) {
        this.creditorAgent = creditorAgent;
    }

    public CreditorAccount getCreditorAccount() {
        return creditorAccount;
    }

    public void setCreditorAccount(CreditorAccount creditorAccount) {
        this.creditorAccount = creditorAccount;
    }

    public RemittanceInformation getRemittanceInformation() {
        return remittanceInformation;
    }

    public void setRemittanceInformation(RemittanceInformation remittanceInformation) {
        this.remittanceInformation = remittanceInformation;
    }

    /**
     * Returns the same public field that callers can also read directly, so a direct write
     * elsewhere shows up here.
     */
    public String getNumberOfTransactions() {
        return numberOfTransactions;
    }

    public void setNumberOfTransactions(String numberOfTransactions) {
        this.numberOfTransactions = numberOfTransactions;
    }

    /**
     * Returns the BigDecimal reference as stored, without rounding or changing its scale.
     */
    public BigDecimal getControlSum() {
        return controlSum;
    }

    public void setControlSum(BigDecimal controlSum) {
        this.controlSum = controlSum;
    }
}
