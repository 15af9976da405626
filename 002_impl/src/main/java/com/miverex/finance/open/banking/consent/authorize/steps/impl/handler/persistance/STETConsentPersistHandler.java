/*
 * Persists STET payment authorisations as an AdvancedPaymentConsent whose status comes from the
 * approval string. The consent also carries the user, the consent id as payment request id, and
 * the debtor account from the metadata, with revocation details added on rejection. The consent is
 * stored through a payments service resolved from the OSGi registry. Account and
 * funds-confirmation persistence always return false.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.persistance;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.PaymentInformationStatusEnum;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

public class STETConsentPersistHandler  extends ConsentPersistHandler{
    private static final Log log = LogFactory.getLog(STETConsentPersistHandler.class);

    @Override
    public boolean paymentsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        String consentID = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        String approval = consentPersistData.getApproval();

        AdvancedPaymentConsent advancedPaymentConsent = new AdvancedPaymentConsent();
        // The raw approval string is passed to the enum lookup, and the "Rejected" check below
        // compares the same raw string.
        PaymentInformationStatusEnum statusEnum = PaymentInformationStatusEnum.fromValue(approval);

        advancedPaymentConsent.setStatus(statusEnum.toString());
        advancedPaymentConsent.setUserId(userId);
        advancedPaymentConsent.setPaymentRequestId(consentID);
        advancedPaymentConsent.setDebtorAccount((String) metadata.get("account_id"));

        // Only the exact value "Rejected" records the user as revoker together with a fixed
        // reason.
        if("Rejected".equals(approval)) {
            advancedPaymentConsent.setRevokedBy(userId);
            advancedPaymentConsent.setReason("Rejected by PSU through authentication webapp");
        }

        PaymentsConsentMgtService paymentsConsentMgtService =
                (PaymentsConsentMgtService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                        .getOSGiService(PaymentsConsentMgtService.class, null);
        try {
            paymentsConsentMgtService.addUserConsent(advancedPaymentConsent);
            // true once stored; on ConsentMgtException only the message text is logged, without
            // the exception, and false is returned.
            return true;
        } catch (ConsentMgtException e) {
            log.error("Error while approving payment consent");
            return false;
        }

    }

    @Override
    public boolean accountsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        // Accounts are not handled for this specification; persistConsent therefore reports
        // failure.
        return false;
    }

    @Override
    public boolean fundsConformationPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        return false;
    }
}
