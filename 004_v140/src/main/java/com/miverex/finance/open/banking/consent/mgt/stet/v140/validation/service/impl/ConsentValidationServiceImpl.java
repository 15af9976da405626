/*
 * Decides whether a third party's account read is covered by the user's stored consent. The
 * request's third-party id and user id form the key for fetching the consent. When one exists, the
 * requested access kind picks which part of it is checked, and the account id is matched using the
 * reference type from the STET configuration. A single shared instance is reached through
 * getInstance.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.service.impl;

import com.miverex.finance.open.banking.common.config.stet.STETSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccessibleAccount;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.AccountsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.model.AccountConsentValidationResponse;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.service.ConsentValidationService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsentValidationServiceImpl implements ConsentValidationService {

    /**
     * Built once when the class loads; the class has no instance fields, so one object serves
     * every caller.
     */
    private static final ConsentValidationServiceImpl consentValidationService = new ConsentValidationServiceImpl();
    private static Log log = LogFactory.getLog(ConsentValidationServiceImpl.class);

    public static ConsentValidationServiceImpl getInstance() {

        return consentValidationService;
    }

    @Override
    public AccountConsentValidationResponse validateAccountRetrieval(
            AccountConsentValidationRequest accountConsentValidationRequest) throws ConsentMgtException {

        if (log.isDebugEnabled()) {
            log.debug("Received account retrieval request : " + accountConsentValidationRequest);
        }

        AccountConsentValidationResponse accountConsentValidationResponse = new AccountConsentValidationResponse();
        accountConsentValidationResponse.setValidRequest(false);

        AccountConsentIdentifier accountConsentIdentifier = new AccountConsentIdentifier();
        accountConsentIdentifier.setTppUniqueId(accountConsentValidationRequest.getTppUniqueId());
        accountConsentIdentifier.setPsuId(accountConsentValidationRequest.getPsuId());

        AccountConsent accountConsent = AccountsConsentMgtServiceImpl.getInstance()
                .getAccountConsent(accountConsentIdentifier);

        // With no stored consent for this third party and user, the request is marked valid and
        // carries no consent; only a found consent is checked further.
        if (accountConsent == null) {
            accountConsentValidationResponse.setValidRequest(true);
            accountConsentValidationResponse.setAccountConsent(null);
        } else {
            accountConsentValidationResponse.setAccountConsent(accountConsent);
            accountConsentValidationResponse
                    .setValidRequest(validateAccountAccess(accountConsent, accountConsentValidationRequest.getAccess(),
                            accountConsentValidationRequest.getAccountId()));
        }

        return accountConsentValidationResponse;
    }

    /**
     * Balances and transactions match the account id against that consent list,
     * trusted-beneficiaries returns the consent's own flag without using the account id, and any
     * other access value, null included, is logged and denied. For example, "balances" with
     * account A passes only if A is in the balances list.
     */
    private boolean validateAccountAccess(AccountConsent consent, String access, String accountId) {

        if ("balances".equals(access)) {
            return validateAccess(consent.getBalances(), accountId);
        } else if ("transactions".equals(access)) {
            return validateAccess(consent.getTransactions(), accountId);
        } else if ("trusted-beneficiaries".equals(access)) {
            return consent.getTrustedBeneficiaries();
        } else {
            log.error("Unrecognized account access method : " + access);
        }

        return false;
    }

    /**
     * Returns true at the first entry whose reference equals accountId, reading the IBAN when the
     * configured reference type is "iban" and the other identification otherwise; an empty list
     * denies.
     */
    private boolean validateAccess(List<AccessibleAccount> accessibleAccounts, String accountId) {

        for (AccessibleAccount accessibleAccount : accessibleAccounts) {
            if ("iban".equals(STETSpecConfigParser.getInstance().getAccountReferenceType())) {
                if (accountId.equals(accessibleAccount.getIban())) {
                    return true;
                }
            } else {
                if (accountId.equals(accessibleAccount.getOther().getIdentification())) {
                    return true;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Not allowed to access account " + accountId);
        }

        return false;
    }
}
