/*
 * Mutable holder of three Strings: account identification, amount and currency. Each has plain
 * accessors and is null until set.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Debtor account and amount of a payment whose funds are to be confirmed.
 */
public class PaymentInfo {

    private String identification;
    /**
     * The amount is kept as text, so no numeric parsing, rounding or sign check happens here, and
     * any comparison must parse it first.
     */
    private String amount;
    private String currency;

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
