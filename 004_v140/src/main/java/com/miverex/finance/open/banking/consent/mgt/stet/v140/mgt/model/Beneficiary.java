/*
 * Describes a payment beneficiary: an id, a trust flag, and the creditor, the creditor's agent and
 * the creditor's account. Every field starts null. PaymentRequestBody holds one of these in its
 * beneficiary field.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

public class Beneficiary {

    private String id = null;
    private Boolean isTrusted = null;
    private PaymentRequestBodyAgent creditorAgent = null;
    private PaymentRequestBodyPerson creditor = null;
    private PaymentRequestBodyAccount creditorAccount = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the boxed field, so this is null until setTrusted is called; unboxing it straight
     * into a boolean would throw.
     */
    public Boolean isTrusted() {
        return isTrusted;
    }

    /**
     * Takes a primitive, so once set the flag cannot go back to null, and passing a null Boolean
     * throws on unboxing.
     */
    public void setTrusted(boolean trusted) {
        isTrusted = trusted;
    }

    public PaymentRequestBodyAgent getCreditorAgent() {
        return creditorAgent;
    }

    public void setCreditorAgent(PaymentRequestBodyAgent creditorAgent) {
        this.creditorAgent = creditorAgent;
    }

    public PaymentRequestBodyPerson getCreditor() {
        return creditor;
    }

    public void setCreditor(PaymentRequestBodyPerson creditor) {
        this.creditor = creditor;
    }

    public PaymentRequestBodyAccount getCreditorAccount() {
        return creditorAccount;
    }

    public void setCreditorAccount(PaymentRequestBodyAccount creditorAccount) {
        this.creditorAccount = creditorAccount;
    }
}
