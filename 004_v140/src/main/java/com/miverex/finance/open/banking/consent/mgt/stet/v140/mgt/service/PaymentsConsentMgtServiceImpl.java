/*
 * Forwards payment consent calls to the payments DAO that ConsentStoreInitializer returns,
 * fetching it again on each call and keeping no state of its own. Unlike the accounts service, it
 * keeps the default public constructor, so each caller may create its own instance.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence.ConsentStoreInitializer;

/**
 * Payment consent service over the payments DAO that the consent store hands out.
 */
public class PaymentsConsentMgtServiceImpl implements PaymentsConsentMgtService {

    /**
     * {@inheritDoc}
     */
    @Override
    public AdvancedPaymentConsent addUserConsent(AdvancedPaymentConsent advancedPaymentConsent)
            throws ConsentMgtException {

        // Returns whatever the DAO's storeUserConsent returns; any ConsentMgtException from the
        // DAO propagates unchanged.
        return ConsentStoreInitializer.initializePaymentsConsentDAO().storeUserConsent(advancedPaymentConsent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaymentSetupResponse getPaymentRequestById(String paymentId, String clientId) throws ConsentMgtException {

        return ConsentStoreInitializer.initializePaymentsConsentDAO().getPaymentRequestById(paymentId, clientId);
    }
}
