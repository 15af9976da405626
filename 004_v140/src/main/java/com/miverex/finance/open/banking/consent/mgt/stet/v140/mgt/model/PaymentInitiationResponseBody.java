/*
 * Holds what is returned after a payment is initiated: the SCA approach applied, the related links
 * and the resource id of the created payment request. Every field starts null and is stored as
 * given. The links come as a Links object, so each reference inside it may be absent too.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

import com.miverex.finance.open.banking.common.config.stet.util.SCAApproachEnum;

public class PaymentInitiationResponseBody {

    private SCAApproachEnum appliedScaApproach = null;
    private Links links = null;
    private String paymentRequestResourceId = null;

    public SCAApproachEnum getAppliedScaApproach() {
        return appliedScaApproach;
    }

    public void setAppliedScaApproach(SCAApproachEnum appliedScaApproach) {
        this.appliedScaApproach = appliedScaApproach;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public String getPaymentRequestResourceId() {
        return paymentRequestResourceId;
    }

    public void setPaymentRequestResourceId(String paymentRequestResourceId) {
        this.paymentRequestResourceId = paymentRequestResourceId;
    }
}
