/*
 * Defines the persistence contract for payment consents, covering their creation, lookup,
 * revocation, status checks and the user's advanced consent, with every failure reported as
 * ConsentMgtException. It extends the empty ConsentDAO marker, so it can be handled through that
 * shared base type.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentSetupResponse;

import java.util.ArrayList;

/**
 * Interface for payments consent data handling.
 */
public interface PaymentsConsentDAO extends ConsentDAO {

    public PaymentSetupResponse storeConsentRequest(PaymentInitiationRequestBody body, String tppUniqueId, String psuId)
            throws ConsentMgtException;

    public PaymentSetupResponse getPaymentRequestById(String paymentId, String clientId) throws ConsentMgtException;

    /**
     * The reasons parameter is declared as the concrete ArrayList type, so callers holding another
     * List implementation must copy it first.
     */
    public PaymentSetupResponse revokeConsentRequest(PaymentRequestBody body, String consentId, String tppUniqueId,
                                                     String psuId, ArrayList<String> reason)
            throws ConsentMgtException;

    public boolean isConsentExists(String consentId) throws ConsentMgtException;

    public String getConsentStatus(String consentId) throws ConsentMgtException;

    /**
     * Returns an AdvancedPaymentConsent of the same type it accepts.
     */
    public AdvancedPaymentConsent storeUserConsent(AdvancedPaymentConsent advancedPaymentConsent)
            throws ConsentMgtException;

}
