package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

/**
 * Identifies an account only by IBAN, stored without any format check.
 */
public class PaymentInitiationRequestBodyAccount {

    private String iban = null;

    /**
     * @param iban Value of IBAN
     */
    public void setIban(String iban) {

        this.iban = iban;
    }

    /**
     * @return IBAN of the account
     */
    public String getIban() {
        return iban;
    }
}
