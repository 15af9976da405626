/*
 * Models a payment request: identifiers, parties and their accounts and agents, purpose, charge
 * bearer, status fields, the requested execution date, credit transfer transactions and
 * supplementary data. The accessors only get and set fields; none of them validate, convert or
 * copy. PaymentInitiationRequestBody extends this class without adding fields.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.ChargeBearerEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.PaymentInformationStatusEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.PurposeEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.StatusReasonInformationEnum;

import java.util.ArrayList;
import java.util.List;

public class PaymentRequestBody {

    private String resourceId = null;
    private String paymentInformationId = null;
    /**
     * Kept as a raw string and never parsed here, so format checks must happen wherever the value
     * is produced or read; the same holds for requestedExecutionDate.
     */
    private String creationDateTime = null;
    /**
     * Not checked against the size of creditTransferTransaction. A body may declare 2 transactions
     * and hold 1 in the list, and nothing here notices.
     */
    private Integer numberOfTransactions = null;
    private PaymentRequestBodyPerson initiatingParty = null;
    private PaymentRequestBodyPaymentTypeInformation paymentTypeInformation = null;
    private PaymentRequestBodyPerson debtor = null;
    private PaymentRequestBodyAccount debtorAccount = null;
    private PaymentRequestBodyAgent debtorAgent = null;
    private PaymentRequestBodyAgent creditorAgent = null;
    /**
     * Beneficiary carries its own creditorAgent, creditor and creditorAccount, so creditor details
     * can sit both here and in the top-level creditorAgent field.
     */
    private Beneficiary beneficiary = null;
    private PaymentRequestBodyPerson ultimateCreditor = null;
    /**
     * The purpose, chargeBearer, status and statusReasonInformation fields use enums from the util
     * package, so only their defined constants or null can be stored.
     */
    private PurposeEnum purpose = null;
    private ChargeBearerEnum chargeBearer = null;
    private PaymentInformationStatusEnum paymentInformationStatus = null;
    private StatusReasonInformationEnum statusReasonInformation = null;
    private String requestedExecutionDate = null;
    /**
     * The only field that starts non-null. A new body reports an empty list rather than null, so
     * callers can loop over it or add to it without a null check.
     */
    private List<PaymentRequestBodyCreditTransferTransaction> creditTransferTransaction = new ArrayList<PaymentRequestBodyCreditTransferTransaction>();
    private PaymentRequestBodySupplementaryData supplementaryData = null;
    /**
     * Boxed like booking, so null means the value was never set, distinct from an explicit false.
     */
    private Boolean fundsAvailability = null;
    private Boolean booking = null;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getPaymentInformationId() {
        return paymentInformationId;
    }

    public void setPaymentInformationId(String paymentInformationId) {
        this.paymentInformationId = paymentInformationId;
    }

    public String getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(String creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public Integer getNumberOfTransactions() {
        return numberOfTransactions;
    }

    public void setNumberOfTransactions(Integer numberOfTransactions) {
        this.numberOfTransactions = numberOfTransactions;
    }

    public PaymentRequestBodyPerson getInitiatingParty() {
        return initiatingParty;
    }

    public void setInitiatingParty(PaymentRequestBodyPerson initiatingParty) {
        this.initiatingParty = initiatingParty;
    }

    public PaymentRequestBodyPaymentTypeInformation getPaymentTypeInformation() {
        return paymentTypeInformation;
    }

    public void setPaymentTypeInformation(PaymentRequestBodyPaymentTypeInformation paymentTypeInformation) {
        this.paymentTypeInformation = paymentTypeInformation;
    }

    public PaymentRequestBodyPerson getDebtor() {
        return debtor;
    }

    public void setDebtor(PaymentRequestBodyPerson debtor) {
        this.debtor = debtor;
    }

    public PaymentRequestBodyAccount getDebtorAccount() {
        return debtorAccount;
    }

    public void setDebtorAccount(PaymentRequestBodyAccount debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

    public PaymentRequestBodyAgent getDebtorAgent() {
        return debtorAgent;
    }

    public void setDebtorAgent(PaymentRequestBodyAgent debtorAgent) {
        this.debtorAgent = debtorAgent;
    }

    public PaymentRequestBodyAgent getCreditorAgent() {
        return creditorAgent;
    }

    public void setCreditorAgent(PaymentRequestBodyAgent creditorAgent) {
        this.creditorAgent = creditorAgent;
    }

    public PaymentRequestBodyPerson getUltimateCreditor() {
        return ultimateCreditor;
    }

    public void setUltimateCreditor(PaymentRequestBodyPerson ultimateCreditor) {
        this.ultimateCreditor = ultimateCreditor;
    }

    public PurposeEnum getPurpose() {
        return purpose;
    }

    public void setPurpose(PurposeEnum purpose) {
        this.purpose = purpose;
    }

    public ChargeBearerEnum getChargeBearer() {
        return chargeBearer;
    }

    public void setChargeBearer(ChargeBearerEnum chargeBearer) {
        this.chargeBearer = chargeBearer;
    }

    public PaymentInformationStatusEnum getPaymentInformationStatus() {
        return paymentInformationStatus;
    }

    public void setPaymentInformationStatus(PaymentInformationStatusEnum paymentInformationStatus) {
        this.paymentInformationStatus = paymentInformationStatus;
    }

    public StatusReasonInformationEnum getStatusReasonInformation() {
        return statusReasonInformation;
    }

    public void setStatusReasonInformation(StatusReasonInformationEnum statusReasonInformation) {
        this.statusReasonInformation = statusReasonInformation;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to the result changes this body.
     */
    public List<PaymentRequestBodyCreditTransferTransaction> getCreditTransferTransaction() {
        return creditTransferTransaction;
    }

    /**
     * Replaces the whole list, and accepts null, after which the getter returns null instead of
     * the initial empty list.
     */
    public void setCreditTransferTransaction(List<PaymentRequestBodyCreditTransferTransaction> creditTransferTransaction) {
        this.creditTransferTransaction = creditTransferTransaction;
    }

    public PaymentRequestBodySupplementaryData getSupplementaryData() {
        return supplementaryData;
    }

    public void setSupplementaryData(PaymentRequestBodySupplementaryData supplementaryData) {
        this.supplementaryData = supplementaryData;
    }

    public Beneficiary getBeneficiary() {
        return beneficiary;
    }

    public void setBeneficiary(Beneficiary beneficiary) {
        this.beneficiary = beneficiary;
    }

    public String getRequestedExecutionDate() {
        return requestedExecutionDate;
    }

    public void setRequestedExecutionDate(String requestedExecutionDate) {
        this.requestedExecutionDate = requestedExecutionDate;
    }

    public Boolean getFundsAvailability() {
        return fundsAvailability;
    }

    public void setFundsAvailability(Boolean fundsAvailability) {
        this.fundsAvailability = fundsAvailability;
    }

    public Boolean getBooking() {
        return booking;
    }

    public void setBooking(Boolean booking) {
        this.booking = booking;
    }
}
