/*
 * Produces a payment set-up response whose data status is REJECTED.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;

public class PaymentRejectResponse {
    PaymentSetUpResponse paymentSetUpResponse;

    /**
     * Builds a fresh response on every call and overwrites the field, so each caller gets a
     * distinct object.
     */
    public PaymentSetUpResponse getPaymentSetUpResponse() {
        paymentSetUpResponse = new PaymentSetUpResponse();
        ResponseData responseData=new ResponseData();
        responseData.setStatus(PaymentStatusEnum.REJECTED);
        paymentSetUpResponse.setData(responseData);
        return paymentSetUpResponse;
    }

}
