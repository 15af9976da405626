/*
 * Holds the risk part of a payment consent: a context code, a merchant category code, a merchant
 * customer id and an optional delivery address. None of them is checked or defaulted.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Risk section of a payment consent.
 */
public class Risk {

    /**
     * All three codes are free strings, with no list of allowed values checked here.
     */
    private String paymentContextCode;
    private String merchantCategoryCode;
    private String merchantCustomerIdentification;
    /**
     * The delivery address is a nested mutable object stored by reference, so changes through the
     * getter's result change this risk object.
     */
    private DeliveryAddress deliveryAddress;

    public String getPaymentContextCode() {
        return paymentContextCode;
    }

    public void setPaymentContextCode(String paymentContextCode) {
        this.paymentContextCode = paymentContextCode;
    }

    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public void setMerchantCategoryCode(String merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public String getMerchantCustomerIdentification() {
        return merchantCustomerIdentification;
    }

    public void setMerchantCustomerIdentification(String merchantCustomerIdentification) {
        this.merchantCustomerIdentification = merchantCustomerIdentification;
    }

    public DeliveryAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }
}
