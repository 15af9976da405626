/*
 * Holds a currency string and a BigDecimal amount, both null until set. BigDecimal keeps scale, so
 * 10.50 and 10.5 are different values under equals.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import java.math.BigDecimal;

public class PaymentInitiationRequestBodyInstructedAmount {

    private String currency = null;
    private BigDecimal content = null;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getContent() {
        return content;
    }

    public void setContent(BigDecimal content) {
        this.content = content;
    }
}
