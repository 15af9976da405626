/*
 * Handles funds-confirmation consents for the UK spec by checking inputs and handing persistence
 * to the DAO that OpenBankingUtil supplies on each call. Client-facing read and delete report
 * missing records and client mismatches through the response's error flag and status string
 * ("BAD_REQUEST", "FORBIDDEN") rather than by throwing. Updates and user-driven revocation throw
 * ConsentMgtException instead. User revocation goes through isAuthorized, which reads the tenant
 * user store for a customer care officer role before falling back to the consent owner. Detail
 * updates also require the stored status to be AWAITINGAUTHORISATION, while status updates only
 * require the consent to exist.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.service;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.data.FundsConfirmationConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.internal.ConsentDataHolder;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.FundsConfirmationStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingUtil;

import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.identity.base.IdentityRuntimeException;
import org.wso2.carbon.identity.core.util.IdentityTenantUtil;
import org.wso2.carbon.user.api.UserStoreException;
import org.wso2.carbon.user.api.UserStoreManager;
import org.wso2.carbon.user.core.service.RealmService;

/**
 *  Service layer for uk Funds Confirmation availability consent
 */
public class FundsConfirmationConsentMgtServiceImpl extends ConsentMgtServiceImpl implements
        FundsConfirmationConsentMgtService {

    /**
     * Single eagerly built instance shared by every caller through getInstance; the class holds no
     * per-request fields, so callers share nothing but the logger.
     */
    private static final FundsConfirmationConsentMgtServiceImpl fundsConfirmationConsentMgt =
            new FundsConfirmationConsentMgtServiceImpl();
    private static Log log = LogFactory.getLog(FundsConfirmationConsentMgtServiceImpl.class);

    /**
     * Private so the static instance above stays the only one.
     */
    private FundsConfirmationConsentMgtServiceImpl() {
    }

    /**
     * To get instance of FundsConfirmationConsentMgtServiceImpl
     *
     * @return FundsConfirmationConsentMgtServiceImpl FundsConfirmationConsentMgtService instance
     */
    public static FundsConfirmationConsentMgtService getInstance() {
        return fundsConfirmationConsentMgt;
    }

    /**
     * Revokes a consent on behalf of the OAuth client that created it. Lookup failures,
     * already-closed consents and client mismatches come back as flagged responses, not
     * exceptions.
     */
    @Override
    public FundsConfirmationSetupResponse deleteConsent(String consentId, String clientId)
            throws ConsentMgtException {
        FundsConfirmationSetupResponse fundsConfirmationSetupResponse;
        // A null or empty ID is rejected with an exception before any DAO call, unlike the flagged
        // responses used below.
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to " +
                    "proceed.");
        }
        fundsConfirmationSetupResponse = OpenBankingUtil.getFundsConfirmationConsentDAOimpl().
                getConsentRequestByConsentId(consentId);
        // No stored record, so a fresh response is built only to carry the BAD_REQUEST flag.
        if (fundsConfirmationSetupResponse == null) {
            fundsConfirmationSetupResponse = new FundsConfirmationSetupResponse();
            fundsConfirmationSetupResponse.setError(true);
            fundsConfirmationSetupResponse.setErrorStatus("BAD_REQUEST");
        } else if (FundsConfirmationStatusEnum.REVOKED.equals(fundsConfirmationSetupResponse.getData().
                getStatus())
                || FundsConfirmationStatusEnum.REJECTED.equals(fundsConfirmationSetupResponse.getData().
                getStatus())) {
            // A consent already REVOKED or REJECTED cannot be revoked again; the loaded record is
            // returned with the error set.
            fundsConfirmationSetupResponse.setError(true);
            fundsConfirmationSetupResponse.setErrorStatus("BAD_REQUEST");
        } else if (clientId != null && fundsConfirmationSetupResponse.getClientId() != null) {
            // A caller whose client ID differs from the stored one gets FORBIDDEN and nothing is
            // revoked.
            if (!fundsConfirmationSetupResponse.getClientId().equals(clientId)) {
                fundsConfirmationSetupResponse.setError(true);
                fundsConfirmationSetupResponse.setErrorStatus("FORBIDDEN");
            } else {
                // The stored reason records the revoking client, e.g. client ID "app-7" gives
                // "Revoked by app-7".
                String reason = "Revoked by ".concat(clientId);
                if (OpenBankingUtil.getFundsConfirmationConsentDAOimpl().revokeConsentByConsentId(consentId,
                        clientId, reason)) {
                    // The error flag is cleared only when the DAO reports that the revocation
                    // succeeded.
                    fundsConfirmationSetupResponse.setError(false);
                }
            }
        }
        // When either client ID is null, neither the ownership check nor the revocation runs and
        // the loaded record is returned as is.
        return fundsConfirmationSetupResponse;
    }

    @Override
    public FundsConfirmationSetupResponse initiateConsentRequest(FundsConfirmationConsentRequest consentRequest,
                                                                 String clientId, String requestedSpecVersion)
            throws ConsentMgtException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Funds Confirmation consent request is to be persisted, which mapped " +
                    "to clientId '%s'.", clientId));
        }

        // The request is passed to the DAO without checks here, and the DAO's response is returned
        // directly.
        return OpenBankingUtil.getFundsConfirmationConsentDAOimpl().
                storeConsentRequest(consentRequest, clientId, requestedSpecVersion);

    }

    /**
     * Get Funds Confirmation Consent By Consent ID
     * @param consentId ConsentID
     * @param clientId clientId
     * @return FundsConfirmationSetupResponse
     * @throws ConsentMgtException ConsentMgtException error returned from DAO layer
     */
    @Override
    public FundsConfirmationSetupResponse getConsentByConsentId(String consentId, String clientId)
            throws ConsentMgtException {
        FundsConfirmationSetupResponse fundsConfirmationSetupResponse =
                OpenBankingUtil.getFundsConfirmationConsentDAOimpl().getConsentRequestByConsentId(consentId);
        if (fundsConfirmationSetupResponse == null) {
            fundsConfirmationSetupResponse = new FundsConfirmationSetupResponse();
            fundsConfirmationSetupResponse.setError(true);
            fundsConfirmationSetupResponse.setErrorStatus("BAD_REQUEST");
        } else {
            // A second lookup reads the user-level consent, which is where the account ID lives.
            // It is copied only when present, so an unauthorised consent keeps whatever account ID
            // the setup record held.
            AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent =
                    OpenBankingUtil.getFundsConfirmationConsentDAOimpl().getUserConsentByConsentId(consentId);
            if (advancedFundsConfirmationConsent != null && advancedFundsConfirmationConsent.getAccountId() != null) {
                fundsConfirmationSetupResponse.setAccountId(advancedFundsConfirmationConsent.getAccountId());
            }
            // The client check runs only when both IDs are known; a null caller ID skips it and
            // returns the record unflagged.
            if (clientId != null && fundsConfirmationSetupResponse.getClientId() != null) {
                if (!fundsConfirmationSetupResponse.getClientId().equals(clientId)) {
                    fundsConfirmationSetupResponse.setError(true);
                    fundsConfirmationSetupResponse.setErrorStatus("FORBIDDEN");
                    // On a mismatch the response carries the caller's client ID instead of the
                    // stored one.
                    fundsConfirmationSetupResponse.setClientId(clientId);
                }
            }
        }
        return fundsConfirmationSetupResponse;
    }

    /**
     * Check if Consent Exist
     *
     * @param advancedFundsConfirmationConsent Original Consent
     * @return isExistingConsent isExistingConsent
     * @throws ConsentMgtException ConsentMgtException error returned from DAO layer
     */
    @Override
    public Boolean isExistingConsent(AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent)
            throws ConsentMgtException {
        // The argument is dereferenced, so null raises NullPointerException; only its consent ID
        // reaches the DAO.
        return OpenBankingUtil.getFundsConfirmationConsentDAOimpl()
                .isExistingConsent(advancedFundsConfirmationConsent.getConsentId());
    }

    /**
     * Update Consent Details
     *
     * @param advancedFundsConfirmationConsent Original Consent
     * @return AdvancedFundsConfirmationConsent AdvancedFundsConfirmationConsent
     * @throws ConsentMgtException ConsentMgtException error returned from DAO layer
     */
    @Override
    public AdvancedFundsConfirmationConsent updateFundsConfirmationConsent(
            AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent)
            throws ConsentMgtException {
        AdvancedFundsConfirmationConsent advancedFundsConfirmationConsentResponse;
        String consentId = advancedFundsConfirmationConsent.getConsentId();
        // Only null is rejected here; an empty ID goes on to the existence check.
        if (consentId == null) {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }
        FundsConfirmationConsentDAO fundsConfirmationConsentDAO = OpenBankingUtil.
                getFundsConfirmationConsentDAOimpl();
        // Existence is checked before status so that a missing consent and a consent in the wrong
        // state get different messages.
        if (fundsConfirmationConsentDAO.isExistingConsent(consentId)) {
            String currentStatus = fundsConfirmationConsentDAO.getConsentStatus(consentId);
            // Comparison ignores case, so a stored status in any letter case that matches
            // AWAITINGAUTHORISATION passes; any other status blocks the update.
            if (!(FundsConfirmationStatusEnum.AWAITINGAUTHORISATION.toString()).equalsIgnoreCase(currentStatus)) {
                throw new ConsentMgtException(consentId + " Consent is not " +
                        AccountStatusEnum.AWAITINGAUTHORISATION.toString());
            }
            advancedFundsConfirmationConsentResponse =
                    fundsConfirmationConsentDAO.updateConsentRequest(advancedFundsConfirmationConsent);
            return advancedFundsConfirmationConsentResponse;
        } else {
            throw new ConsentMgtException("Consent is not exist with ID : " + consentId);
        }
    }

    /**
     * Update Consent Status
     *
     * @param consentToUpdate Consent to update
     * @return AdvancedFundsConfirmationConsent AdvancedFundsConfirmationConsent
     * @throws ConsentMgtException ConsentMgtException error returned from DAO layer
     */
    @Override
    public AdvancedFundsConfirmationConsent updateFundsConfirmationConsentStatus(
            AdvancedFundsConfirmationConsent consentToUpdate)
            throws ConsentMgtException {
        AdvancedFundsConfirmationConsent advancedFundsConfirmationConsentResponse;
        String consentId = consentToUpdate.getConsentId();
        if (consentId == null) {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }
        FundsConfirmationConsentDAO fundsConfirmationConsentDAO = OpenBankingUtil.
                getFundsConfirmationConsentDAOimpl();
        // Unlike the detail update, a status change has no precondition on the current status,
        // only that the consent exists.
        if (fundsConfirmationConsentDAO.isExistingConsent(consentId)) {
            advancedFundsConfirmationConsentResponse =
                    fundsConfirmationConsentDAO.updateConsentStatus(consentToUpdate);
            return advancedFundsConfirmationConsentResponse;
        } else {
            throw new ConsentMgtException("Consent does not exist with ID : " + consentId);
        }

    }

    /**
     * Search all the consents
     *
     * @param limit                   The number of results that must be contained in one page
     * @param offset                  The page number
     * @param status                  Consent status
     * @param clientId                Client ID
     * @param userId                  User ID of the consent owner
     * @param fromTimestamp           Starting time of the consents
     * @param toTimestamp             Ending time of the consents
     * @param isExcludeExpiredConsents Enable the filter to exclude expired consents when retrieving
     * @return List of Comprehensive Consent Details
     * @throws ConsentMgtException Consent manager exception
     */
    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset, String userId,
                                                            String clientId, String status, Timestamp fromTimestamp,
                                                            Timestamp toTimestamp, Boolean isExcludeExpiredConsents)
            throws ConsentMgtException {
        // Add default values
        limit = limit != null ? limit : 25;
        // Missing paging values fall back to defaults, e.g. (null, null) becomes limit 25 and
        // offset 0, while (10, null) becomes 10 and 0.
        offset = offset != null ? offset : 0;

        // Query the database
        return OpenBankingUtil.getFundsConfirmationConsentDAOimpl()
                .searchConsents(limit, offset, userId, clientId, status, fromTimestamp, toTimestamp,
                        isExcludeExpiredConsents);
    }

    /**
     * Revokes a consent on behalf of a user rather than a client, returning the DAO's success
     * flag. Every failure is thrown.
     */
    @Override
    public boolean deleteFundsConfirmationConsentByUser(String consentId, String userId, String reason)
            throws ConsentMgtException {
        // Inputs are checked in order, so the first empty value decides which BAD_REQUEST message
        // is thrown.
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to " +
                    "proceed.");
        } else if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("BAD_REQUEST", "User Id should be submitted in order to proceed.");
        }  else if (StringUtils.isEmpty(reason)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent revocation reason should be submitted in order" +
                    " to proceed.");
        }
        // Existence is checked before authorization, so an unknown ID is reported as missing even
        // for an unauthorised user.
        if (OpenBankingUtil.getFundsConfirmationConsentDAOimpl().isExistingConsent(consentId)) {
            if (isAuthorized(consentId, userId)) {
                return OpenBankingUtil.getFundsConfirmationConsentDAOimpl().
                        revokeConsentByConsentId(consentId, userId, reason);
            } else {
                // This exception and the missing-ID one below carry only a message, without the
                // BAD_REQUEST code used above.
                throw new ConsentMgtException("User " + userId + " is not authorized to revoke the consent : " +
                        consentId);
            }
        } else {
            throw new ConsentMgtException("Consent Id does not exist : " + consentId);
        }
    }

    /**
     * Check whether the user is authorized to view or delete the consent. User should be either the consent creator or
     * CCO (Customer care officer)
     *
     * @param consentId consent id
     * @param userId    user id
     * @return true if the user is "CCO" or the "consent creator"
     * @throws ConsentMgtException if the user store cannot be read
     */
    private boolean isAuthorized(String consentId, String userId)
            throws ConsentMgtException {
        RealmService realmService;
        UserStoreManager userStoreManager;
        // If either ID is empty, the result is false without any lookup.
        if (!StringUtils.isEmpty(consentId) && !StringUtils.isEmpty(userId)) {
            int tenantId = -1;
            try {
                // The tenant is resolved from the user name. A runtime failure there is logged and
                // treated as not authorized rather than thrown.
                tenantId = IdentityTenantUtil.getTenantIdOfUser(userId);
            } catch (IdentityRuntimeException e) {
                log.error("Error in retrieving user tenant name for user: " + userId);
                return false;
            }
            realmService = ConsentDataHolder.getInstance().getRealmService();
            try {
                userStoreManager = realmService.getTenantUserRealm(tenantId).
                        getUserStoreManager();
                String[] roles = userStoreManager.getRoleListOfUser(userId);
                // The customer care officer role name comes from the UK spec configuration, and
                // holding it grants access to any consent. ArrayUtils.contains returns false for a
                // null role array, so the owner check still runs.
                if (ArrayUtils.contains(roles, UKSpecConfigParser.getInstance().getCustomerCareOfficerRole())) {
                    return true;
                }
                AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent =
                        OpenBankingUtil.getFundsConfirmationConsentDAOimpl().
                                getUserConsentByConsentId(consentId);

                // Ownership is an exact, case-sensitive match between the caller and the stored
                // consent's user ID; no stored user consent means no access.
                if ((advancedFundsConfirmationConsent == null) ||
                        (!userId.equals(advancedFundsConfirmationConsent.getUserId()))) {
                    return false;
                }
                return true;
            } catch (UserStoreException e) {
                // User store failures propagate as ConsentMgtException, unlike tenant lookup
                // failures, which return false.
                throw new ConsentMgtException(e.getMessage(), e);
            }
        }
        return false;
    }
}
