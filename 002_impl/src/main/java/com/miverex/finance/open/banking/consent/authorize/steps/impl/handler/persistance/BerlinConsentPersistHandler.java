/*
 * Stores a Berlin-group PSU decision on an account consent as a UserAccountConsent binding of
 * consent id, TPP id and user, with IBAN lists for accounts, balances and transactions chosen by
 * the permission in the metadata. The combined list of supplied IBANs is also written back into
 * the caller's metadata under "allAccounts". Payment persistence reports success without storing
 * anything, and funds-confirmation persistence always reports failure.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.persistance;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PermissionEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

public class BerlinConsentPersistHandler extends ConsentPersistHandler{

    private static final Log log = LogFactory.getLog(BerlinConsentPersistHandler.class);

    @Override
    public boolean paymentsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {
        // Returns true without storing anything, so persistConsent reports success for payments
        // under this specification.
        return true;
    }

    @Override
    public boolean accountsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        String consentID = consentPersistData.getConsentId();

        // The PSU's decision is stored with the binding: an approved consent becomes valid.
        UserAccountConsent userAccountConsent = new UserAccountConsent();
        userAccountConsent.setConsentId(consentID);
        userAccountConsent.setTPPUniqueId((String) metadata.get("tppId"));
        userAccountConsent.setUserId(consentPersistData.getUserId());
        // Only the exact string "approve" yields VALID; any other value, including null, yields
        // REJECTED.
        userAccountConsent.setStatus("approve".equals(consentPersistData.getApproval()) ? ConsentStatusEnum.VALID
                : ConsentStatusEnum.REJECTED);
        // Each list stays null unless its metadata key is present. The balances, accounts and
        // transactions lists are concatenated into allTypesAccounts in that order, but
        // allAccountsList is not added. Example: balances [A], accounts [B] and transactions [A,
        // C] give [A, B, A, C], with duplicates kept.
        List<String> allAccountsList = null;
        List<String> accountsList = null;
        List<String> balancesList = null;
        List<String> transactionsList = null;
        List<String> allTypesAccounts = new ArrayList<>();
        if(metadata.get("allAccountsList") != null) {
            allAccountsList = (List<String>) metadata.get("allAccountsList");
        }
        if(metadata.get("balancesList") != null) {
            balancesList = (List<String>) metadata.get("balancesList");
            allTypesAccounts.addAll(balancesList);
        }
        if(metadata.get("accountsList") != null) {
            accountsList = (List<String>) metadata.get("accountsList");
            allTypesAccounts.addAll(accountsList);
        }
        if(metadata.get("transactionsList") != null) {
            transactionsList = (List<String>) metadata.get("transactionsList");
            allTypesAccounts.addAll(transactionsList);
        }

        String permission = (String) metadata.get("permission");

        // The permission is matched case-insensitively. A null or unrecognised permission stores the
        // binding without account lists.
        if(PermissionEnum.ALL_PSD2.toString().equalsIgnoreCase(permission)){
            // The three bulk permissions take their IBANs from allAccountsList. If that key was
            // absent, every field set from it becomes null.
            userAccountConsent.setAccountsIBANS(allAccountsList);
            userAccountConsent.setBalancesIBANS(allAccountsList);
            userAccountConsent.setTransactionsIBANS(allAccountsList);
        } else if(PermissionEnum.AVAILABLE_ACCOUNTS.toString().equalsIgnoreCase(permission)){
            userAccountConsent.setAccountsIBANS(allAccountsList);
            userAccountConsent.setBalancesIBANS(Collections.<String>emptyList());
            userAccountConsent.setTransactionsIBANS(Collections.<String>emptyList());
        } else if(PermissionEnum.AVAILABLE_ACCOUNTS_WITH_BALANCES.toString().equalsIgnoreCase(permission)){
            userAccountConsent.setAccountsIBANS(allAccountsList);
            userAccountConsent.setBalancesIBANS(allAccountsList);
            userAccountConsent.setTransactionsIBANS(Collections.<String>emptyList());
        } else if(PermissionEnum.DEFAULT.toString().equalsIgnoreCase(permission)){
            // Under DEFAULT, each field is set only when its list was supplied. Account access
            // gets the combined list, but only if accountsList or allAccountsList was present.
            if(balancesList != null) {
                userAccountConsent.setBalancesIBANS(balancesList);
            }
            // The accounts field receives allTypesAccounts, which also holds the balances and
            // transactions entries but never allAccountsList. Example: with only allAccountsList
            // [X] supplied, accounts is set to an empty list.
            if(accountsList != null || allAccountsList != null) {
                userAccountConsent.setAccountsIBANS(allTypesAccounts);
            }
            if(transactionsList != null) {
                userAccountConsent.setTransactionsIBANS(transactionsList);
            }

        }
        // Looked up on every call from the thread-local Carbon context.
        AccountsConsentMgtService accountsConsentMgtService =
                (AccountsConsentMgtService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                        .getOSGiService(AccountsConsentMgtService.class, null);
        // Written into the caller's map before the store is attempted, so the entry is present
        // even when the store fails.
        metadata.put("allAccounts", allTypesAccounts);
        try {
            // true only when the binding is stored; a ConsentMgtException is logged and turned
            // into false.
            accountsConsentMgtService.addAccountConsent(userAccountConsent);
            return true;
        } catch (ConsentMgtException e) {
            log.error("Error while storing account consent", e);
            return false;
        }
    }

    @Override
    public boolean fundsConformationPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {
        // Funds confirmation is not handled for this specification; it always returns false.
        return false;
    }
}
