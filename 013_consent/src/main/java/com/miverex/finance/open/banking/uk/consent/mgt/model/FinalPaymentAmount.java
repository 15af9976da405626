package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Amount and currency of the final payment of a standing order.
 */
public class FinalPaymentAmount {

    private String amount;
    private String currency;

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
