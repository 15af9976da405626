/*
 * Mutable response holder for a payment setup, carrying the payment id, status, the request bodies
 * in data, links, fee details, SCA method choices, challenge data and messages, plus an error flag
 * and message. Callers fill it with setters. The two list fields start as empty ArrayLists while
 * data starts null, and toString prints only data and links.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.TransactionStatusEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Model for response
 */
public class PaymentSetupResponse {
    /**
     * Starts false and is read through isError(). errorMessage is set separately, so both must be
     * set to report a failure fully.
     */
    private boolean errorStatus = false;
    private String paymentId = null;
    private String tppUniqueId = null;
    private TransactionStatusEnum transactionStatus = null;
    private List<PaymentInitiationRequestBody> data = null;
    private Links links = null;
    private BigDecimal transactionFees = null;
    /**
     * A boxed Boolean, so null means not set and is distinct from false; unboxing it to boolean
     * while it is null throws a NullPointerException.
     */
    private Boolean transactionFeeIndicator = null;
    /**
     * Initialised to an empty ArrayList, so getSCAMethods returns a non-null list until
     * setSCAMethods replaces it. The getter returns the live list, so adding to it changes this
     * response.
     */
    private List<Authentication> scaMethods = new ArrayList<>();
    private Authentication chosenScaMethod = null;
    private Challenge challengeData = null;
    /**
     * Text to be displayed to the PSU
     */
    private String psuMessage = null;
    /**
     * Follows the same pattern as scaMethods: an empty list by default. setTPPMessages stores the
     * given reference, so passing null makes getTPPMessages return null.
     */
    private List<String> tppMessages = new ArrayList<>();
    private String errorMessage = null;
    private String psuID;

    public void setErrorMessage(String errorMessage) {

        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {

        return errorMessage;
    }

    public TransactionStatusEnum getTransactionStatus() {

        return transactionStatus;
    }

    public void setTransactionStatus(TransactionStatusEnum transactionStatus) {

        this.transactionStatus = transactionStatus;
    }

    public String getPaymentId() {

        return paymentId;
    }

    public void setPaymentId(String paymentId) {

        this.paymentId = paymentId;
    }

    public BigDecimal getTransactionFees() {

        return transactionFees;
    }

    public void setTransactionFees(BigDecimal transactionFees) {

        this.transactionFees = transactionFees;
    }

    public Boolean getTransactionFeeIndicator() {

        return transactionFeeIndicator;
    }

    public void setTransactionFeeIndicator(Boolean transactionFeeIndicator) {

        this.transactionFeeIndicator = transactionFeeIndicator;
    }

    public List<Authentication> getSCAMethods() {

        return scaMethods;
    }

    public void setSCAMethods(List<Authentication> scaMethods) {

        this.scaMethods = scaMethods;
    }

    public Authentication getChosenSCAMethod() {

        return chosenScaMethod;
    }

    public void setChosenSCAMethod(Authentication chosenScaMethod) {

        this.chosenScaMethod = chosenScaMethod;
    }

    public Challenge getChallengeData() {

        return challengeData;
    }

    public void setChallengeData(Challenge challengeData) {

        this.challengeData = challengeData;
    }

    public String getPSUMessage() {

        return psuMessage;
    }

    public void setPSUMessage(String psuMessage) {

        this.psuMessage = psuMessage;
    }

    public List<String> getTPPMessages() {

        return tppMessages;
    }

    public void setTPPMessages(List<String> tppMessages) {

        this.tppMessages = tppMessages;
    }

    /**
     * @return data
     **/
    public List<PaymentInitiationRequestBody> getData() {
        return data;
    }

    public void setData(List<PaymentInitiationRequestBody> data) {
        this.data = data;
    }

    /**
     * @return links
     **/

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public String getTPPUniqueId() {
        return tppUniqueId;
    }

    public void setTPPUniqueId(String tPPUniqueID) {

        this.tppUniqueId = tPPUniqueID;
    }
    /**
     * @return if error
     **/

    public boolean isError() {
        return errorStatus;
    }

    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
    }

    @Override
    public String toString() {
        // Builds a fixed four-line text. With data and links both null it yields the header, then
        // data: null, then links: null, then the closing brace, each followed by a newline.
        // Non-null values print through their own toString, and List.toString wraps the elements
        // in square brackets.
        StringBuilder sb = new StringBuilder();
        sb.append("class PaymentSetUpResponseDTO {\n");
        sb.append("  data: ").append(data).append("\n");
        sb.append("  links: ").append(links).append("\n");
        sb.append("}\n");
        return sb.toString();
    }

    public String getPSUId() {
        return psuID;
    }

    public void setPSUId(String pSUId) {

        this.psuID = pSUId;
    }
}
