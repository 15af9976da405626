/*
 * Checks an account retrieval request against a stored consent in a fixed order: consent ID
 * present, status VALID, not expired, then IBAN-level checks for single or bulk requests. Consent
 * data and the per-user IBAN lists come from the AccountsConsentMgtService instance, and IBAN
 * decisions are passed to ValidationUtil. A lapsed consent is written back as EXPIRED before the
 * invalid response returns, so this check changes stored state. One eagerly built instance is
 * exposed through getInstance.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.service.impl;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.ValidationUtil;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountValidationInfo;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.service.ConsentValidationService;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consent Validation Service Implementation.
 */

public class ConsentValidationServiceImpl implements ConsentValidationService {

    /**
     * Accepted requestType values; any other value yields an invalid response.
     */
    private static final String SINGLE_ACCOUNTS_URL = "single";
    private static final String BULK_ACCOUNTS_URL = "bulk";

    private static final ConsentValidationServiceImpl consentValidationService = new
            ConsentValidationServiceImpl();

    private static Log log = LogFactory.getLog(ConsentValidationServiceImpl.class);

    public static ConsentValidationServiceImpl getInstance() {
        return consentValidationService;
    }

    @Override
    public AccountConsentValidationResponse validateAccountRetrieval(AccountConsentValidationRequest request,
                                                                     String requestType) throws ConsentMgtException {
        if (log.isDebugEnabled()) {
            log.debug("Received account retrieval request validation with : " + request);
        }

        // Starts invalid with an empty AccountValidationInfo; early exits return this object, some
        // after attaching accountValidationInfo.
        AccountConsentValidationResponse response = new AccountConsentValidationResponse(false,
                new AccountValidationInfo());

        // Receives the consent only after the status check passes, so the non-VALID exit returns
        // it empty.
        AccountValidationInfo accountValidationInfo = new AccountValidationInfo();

        AccountsConsentMgtService accountsConsentMgtService = AccountsConsentMgtServiceImpl.getInstance();
        String tppUniqueId = request.getTPPUniqueId();
        String psuId = request.getPSUId();
        String consentId = request.getConsentId();
        boolean isIBANValidationEnabled = request.getIBANValidationEnabled();
        AccountConsentIdentifier accountConsentIdentifier = new AccountConsentIdentifier();

        accountConsentIdentifier.setConsentId(consentId);
        accountConsentIdentifier.setPSUId(psuId);
        accountConsentIdentifier.setTPPUniqueId(tppUniqueId);

        // Checked before the store is queried, so a blank consent ID never reaches
        // getAccountConsent.
        if (StringUtils.isBlank(consentId)) {
            if (log.isDebugEnabled()) {
                log.debug("Consent ID cannot be null or empty");
            }
            response.setValidRequest(false);
            return response;
        }

        AccountResource accountResource = accountsConsentMgtService.getAccountConsent(accountConsentIdentifier);
        // Any status other than VALID stops the check here, before expiry is looked at.
        if (!ConsentStatusEnum.VALID.equals(accountResource.getConsentStatus())) {
            if (log.isDebugEnabled()) {
                log.debug("The consent should be in the Valid state");
            }
            response.setAccountValidationInfo(accountValidationInfo);
            response.setValidRequest(false);
            return response;
        }

        if (log.isDebugEnabled()) {
            log.debug("Consent is Authorized by User.");
        }
        AccountConsent accountConsentInfo = accountResource.getAccountConsent();
        accountValidationInfo.setAccountConsentInfo(accountConsentInfo);
        try {
            // Uses the consent's valid-until value and the resource's last action date; a
            // ParseException from either is wrapped as ConsentMgtException in the catch below.
            if (ValidationUtil.isConsentExpired(accountConsentInfo.getValidUntil(),
                    accountResource.getLastActionDate())) {
                if (log.isDebugEnabled()) {
                    log.debug("The Consent is expired.");
                }

                // Storing EXPIRED means later requests for this consent stop at the VALID status
                // check above.
                accountsConsentMgtService.updateConsentStatusById(accountConsentIdentifier,
                        ConsentStatusEnum.EXPIRED, null);
                response.setAccountValidationInfo(accountValidationInfo);
                response.setValidRequest(false);
                return response;
            }
            if (log.isDebugEnabled()) {
                log.debug("The Consent is not expired.");
            }
            // Fetched only once the consent has passed the status and expiry checks.
            UserAccountConsent accessAccountsLists = accountsConsentMgtService.
                    getAccessAccountLists(consentId, tppUniqueId);

            if (SINGLE_ACCOUNTS_URL.equals(requestType)) {
                // With IBAN validation on, ValidationUtil's response replaces the local one
                // entirely; with it off, the request is accepted carrying the consent info and no
                // account list.
                if (isIBANValidationEnabled) {
                    response = ValidationUtil.validateAccountPermissionsForSingleAccounts(accountConsentInfo,
                            accessAccountsLists, request);

                    if (!response.isValidRequest() && log.isDebugEnabled()) {
                        log.debug("The request is invalid.");
                    }
                    return response;
                }

                response.setAccountValidationInfo(accountValidationInfo);
                response.setValidRequest(true);
                return response;
            }


            // Mirrors the single case, but the bulk validator takes the whole AccountResource so
            // it can read the consent's permission.
            if (BULK_ACCOUNTS_URL.equals(requestType)) {
                if (isIBANValidationEnabled) {
                    response = ValidationUtil.validateAccountPermissionsForBulkAccounts(accessAccountsLists,
                            accountResource, request);
                    if (!response.isValidRequest() && log.isDebugEnabled()) {
                        log.debug("The request is invalid.");
                    }
                    return response;
                }
                response.setAccountValidationInfo(accountValidationInfo);
                response.setValidRequest(true);
                return response;
            }

        } catch (ParseException e) {
            log.error("Error occurred while parsing the account consent.");
            throw new ConsentMgtException("Error occurred while parsing the account consent.", e);
        }
        // Reached only for an unrecognised requestType.
        response.setValidRequest(false);
        return response;
    }

}
