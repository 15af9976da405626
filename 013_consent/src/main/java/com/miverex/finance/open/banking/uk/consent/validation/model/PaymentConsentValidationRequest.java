/*
 * Mutable bean carrying a payment submission's client id, payment id, request type and payment
 * type strings. It also holds the Initiation and Risk objects from the consent management model,
 * all through plain accessors with no checks.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Risk;

/**
 * Payment submission to validate against its consent.
 */
public class PaymentConsentValidationRequest {

    private String clientId;
    private String paymentId;
    /**
     * Request type and payment type are free Strings, and no set of allowed values is enforced
     * here.
     */
    private String requestType;
    private String paymentType;
    private Initiation initiation;
    private Risk risk;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public Initiation getInitiation() {
        return initiation;
    }

    /**
     * Stores the caller's Initiation reference itself rather than a copy, so later changes to that
     * object show through this request; the same holds for Risk.
     */
    public void setInitiation(Initiation initiation) {
        this.initiation = initiation;
    }

    public Risk getRisk() {
        return risk;
    }

    public void setRisk(Risk risk) {
        this.risk = risk;
    }
}
