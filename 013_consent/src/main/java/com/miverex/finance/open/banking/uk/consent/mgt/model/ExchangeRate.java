/*
 * Holds exchange-rate details as four independent fields with no checks between them. For example,
 * a rate may be present while the unit currency is null.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.math.BigDecimal;

/**
 * Exchange rate information of an international payment.
 */
public class ExchangeRate {

    private String unitCurrency;
    private String rateType;
    private String contractIdentification;
    /**
     * Unlike the string amounts elsewhere, the rate is a BigDecimal. BigDecimal.equals also
     * compares scale, so 1.50 and 1.5 are unequal under equals but compare as 0 under compareTo.
     */
    private BigDecimal exchangeRate;

    public String getUnitCurrency() {
        return unitCurrency;
    }

    public void setUnitCurrency(String unitCurrency) {
        this.unitCurrency = unitCurrency;
    }

    public String getRateType() {
        return rateType;
    }

    public void setRateType(String rateType) {
        this.rateType = rateType;
    }

    public String getContractIdentification() {
        return contractIdentification;
    }

    public void setContractIdentification(String contractIdentification) {
        this.contractIdentification = contractIdentification;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
