/*
 * Stores UK consent decisions for payments, accounts and funds confirmation. Each method maps the
 * approval string to a state, where only "approve" gives an accepted state and anything else,
 * including null, gives "Rejected". It then builds the matching consent model with the user id and
 * a fixed collection method and hands it to a service resolved from the OSGi registry of the
 * thread-local Carbon context. Accounts and funds confirmation pick one of two service calls from
 * the isReauthorization metadata flag. Each method returns true when stored and false after
 * logging a ConsentMgtException.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.persistance;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

public class UKConsentPersistHandler extends ConsentPersistHandler {


    private static final Log log = LogFactory.getLog(UKConsentPersistHandler.class);

    @Override
    public boolean paymentsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        String consentID = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        String approval = consentPersistData.getApproval();
        String accountId = (String) metadata.get("account_id");
        String approvalState = "Rejected";

        if ("approve".equals(approval)) {
            approvalState = "AcceptedCustomerProfile";
        }

        // An approved payment with metadata version "UK300" becomes "Authorised"; with any other
        // or absent version it becomes "AcceptedCustomerProfile". A payment that is not approved
        // stays "Rejected".
        if ("approve".equals(approval)) {
            if ("UK300".equals((String) metadata.get("version"))) {
                approvalState = "Authorised";
            } else {
                approvalState = "AcceptedCustomerProfile";
            }
        }

        PaymentsConsentMgtService paymentsConsentMgtService =
                (PaymentsConsentMgtService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                        .getOSGiService(PaymentsConsentMgtService.class, null);

        AdvancedPaymentConsent apc = new AdvancedPaymentConsent();
        apc.setPaymentId(consentID);
        apc.setApproval(approvalState);
        apc.setCollectionMethod("test");
        apc.setUserId(userId);
        // The debtor account uses account_id from the metadata, the fixed scheme
        // "SortCodeAccountNumber", and empty name and secondary identification.
        DebtorAccount da = new DebtorAccount();
        da.setSchemeName("SortCodeAccountNumber");
        da.setIdentification(accountId);
        da.setName("");
        da.setSecondaryIdentification("");
        apc.setDebtorAccount(da);
        try {
            paymentsConsentMgtService.addUserConsent(apc);
            return true;
        } catch (ConsentMgtException e) {
            // Only the exception message is logged, not the stack trace.
            log.error("Error while approving payment consent : " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean accountsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        String consentID = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        String approval = consentPersistData.getApproval();
        String approvalState = "Rejected";

        if ("approve".equals(approval)) {
            approvalState = "Authorised";
        }
        // The caller's accountSet list is modified in place, and List.remove(Object) drops only
        // the first "default" entry. Example: ["default", "A1", "A2"] becomes ["A1", "A2"].
        // accountSet must be present, since remove on a null list throws.
        List<String> accounts = (List) metadata.get("accountSet");
        accounts.remove("default");

        AdvancedAccountConsent aac = new AdvancedAccountConsent();
        aac.setAccountConsentID(consentID);
        aac.setApproval(approvalState);
        aac.setCollectionMethod("test");
        aac.setAccountIds(accounts);
        aac.setUserId(userId);

        AccountsConsentMgtService accountsConsentMgtService =
                (AccountsConsentMgtService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                        .getOSGiService(AccountsConsentMgtService.class, null);

        try {
            // isReauthorization must be present, because unboxing a null Boolean throws a
            // NullPointerException that this catch does not handle. true updates the existing
            // consent; false adds a new one.
            if ((Boolean)  metadata.get("isReauthorization")) {
                accountsConsentMgtService.updateAccountConsent(aac);
            } else {
                accountsConsentMgtService.addAccountConsent(aac);
            }
            return true;
        } catch (ConsentMgtException e) {
            log.error("Error while approving account consent", e);
            return false;
        }
    }

    /**
     * Implementation of executing Funds Conformation consent approval steps.
     * @param metadata Map metadata of the approve request
     * @return true if the consent is persisted, false otherwise
     */
    @Override
    public boolean fundsConformationPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        String consentID = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        String approval = consentPersistData.getApproval();
        String approvalState = "Rejected";

        if ("approve".equals(approval)) {
            approvalState = "Authorised";
        }

        AdvancedFundsConfirmationConsent fundsConfirmationConsent = new AdvancedFundsConfirmationConsent();

        FundsConfirmationConsentMgtService fundsConfirmationConsentMgtService = (FundsConfirmationConsentMgtService)
                PrivilegedCarbonContext.getThreadLocalCarbonContext()
                .getOSGiService(FundsConfirmationConsentMgtService.class, null);

        // Taken from metadata account_id; it is null when that key is absent.
        fundsConfirmationConsent.setAccountId((String) metadata.get("account_id"));
        fundsConfirmationConsent.setConsentId(consentID);
        fundsConfirmationConsent.setApproval(approvalState);
        fundsConfirmationConsent.setCollectionMethod("test");
        fundsConfirmationConsent.setUserId(userId);

        try {
            // Both branches update rather than add: reauthorization calls the status update, and a
            // first authorisation calls the full update. As in accountsPersist, a missing
            // isReauthorization throws on unboxing.
            if ((Boolean)  metadata.get("isReauthorization")) {
                fundsConfirmationConsentMgtService.updateFundsConfirmationConsentStatus(fundsConfirmationConsent);
            } else {
                fundsConfirmationConsentMgtService.updateFundsConfirmationConsent(fundsConfirmationConsent);
            }
            return true;
        } catch (ConsentMgtException e) {
            log.error("Error while approving account consent", e);
            return false;
        }
    }
}
