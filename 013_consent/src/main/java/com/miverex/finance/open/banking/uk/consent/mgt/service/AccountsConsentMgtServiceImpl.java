/*
 * Manages account-information consents, fetching the accounts consent DAO from OpenBankingUtil on
 * every call and adding input checks, ownership checks and error flags around its results. A
 * consent starts as a setup request stored by initiateConsentRequest. addAccountConsent then binds
 * the user and accounts, but only while the stored status is AWAITINGAUTHORISATION, and
 * updateAccountConsent handles later approvals, including re-authorisation. Revocation goes
 * through deleteAccountConsent for the client, or through deleteAccountConsentByUser and
 * revokeAccountByUser for the user, and both user paths are gated by isAuthorized. The class holds
 * no per-call state beyond its static logger and single instance.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.service;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.data.AccountsConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.internal.ConsentDataHolder;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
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
 * individual accounts consent service implementation.
 */
public class AccountsConsentMgtServiceImpl extends ConsentMgtServiceImpl
        implements AccountsConsentMgtService {

    private static Log log = LogFactory.getLog(AccountsConsentMgtServiceImpl.class);
    /**
     * Eagerly built single instance handed out by getInstance; the private constructor below stops
     * other code from creating more.
     */
    private static final AccountsConsentMgtServiceImpl accountConsentMgt = new AccountsConsentMgtServiceImpl();

    public static AccountsConsentMgtServiceImpl getInstance() {

        return accountConsentMgt;
    }

    private AccountsConsentMgtServiceImpl() {
    }

    /**
     * Tries the user binding first and falls back to the setup request. It returns null when
     * consentId is null or neither record exists, and a bare consent with only the ID set when
     * only the request exists.
     */
    @Override
    public AdvancedAccountConsent getUserAccountConsentByConsentId(String consentId)
            throws ConsentMgtException {
        AdvancedAccountConsent advancedAccountConsent = null;
        if (consentId != null) {
            advancedAccountConsent = OpenBankingUtil.getAccountsConsentDAOimpl()
                    .getUserConsentById(consentId);
            if (advancedAccountConsent == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No consent found in account consent binding table for consent id : "
                            + consentId);
                }
                // The consent has been initiated but not yet bound to a user, so the setup request
                // is the only record of it.
                AccountSetupResponse accountSetupResponse = OpenBankingUtil.getAccountsConsentDAOimpl()
                        .getConsentRequestById(consentId);
                if (accountSetupResponse != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Consent found in account initiation table for consent id : "
                                + consentId);
                    }
                    // Only the consent ID is filled in here, so callers can tell the consent
                    // exists but get no user or account binding from this object.
                    advancedAccountConsent = new AdvancedAccountConsent();
                    advancedAccountConsent.setAccountConsentID(consentId);
                    return advancedAccountConsent;
                }
            }
        }
        return advancedAccountConsent;
    }

    @Override
    public AccountSetupResponse initiateConsentRequest(AccountConsentRequest accountConsentRequest,
                                                       String clientId, String specVersion)
            throws ConsentMgtException {

        if (log.isDebugEnabled()) {
            log.debug(String.format("Account consent request is to be persisted, which mapped to clientId '%s'.",
                    clientId));
        }
        // The DAO's stored result is returned unchanged, so any ID or status it assigns comes from
        // the DAO.
        return OpenBankingUtil.getAccountsConsentDAOimpl()
                .storeConsentRequest(accountConsentRequest, clientId, specVersion);
    }

    @Override
    public AccountSetupResponse getAccountConsents(String consentId, String clientId)
            throws ConsentMgtException {
        // An unknown consent ID does not throw; the caller gets a fresh response flagged
        // BAD_REQUEST, and must check the error flag rather than catch an exception.
        AccountSetupResponse response = OpenBankingUtil.getAccountsConsentDAOimpl()
                .getConsentRequestById(consentId);
        if (response == null) {
            response = new AccountSetupResponse();
            response.setError(true);
            response.setErrorStatus("BAD_REQUEST");
            return response;
        } else {
            AdvancedAccountConsent accountConsent = OpenBankingUtil.getAccountsConsentDAOimpl()
                    .getUserConsentById(consentId);
            // Bound account IDs are copied onto the setup response only when there is at least
            // one; an empty or absent binding leaves the response's own account list as the DAO
            // returned it.
            if (accountConsent != null && accountConsent.getAccountIds() != null
                    && accountConsent.getAccountIds().size() > 0) {
                List<String> accountIds = accountConsent.getAccountIds();
                response.setAccountIds(accountIds);
            }
            // Runs after the account IDs are attached, so a FORBIDDEN response still carries them
            // and callers must read the error flag before using any data. A null clientId on
            // either side skips the check.
            if (clientId != null && response.getClientId() != null && !response.getClientId().equals(clientId)) {
                response.setError(true);
                response.setErrorStatus("FORBIDDEN");
            }
        }
        return response;
    }

    @Override
    public AdvancedAccountConsent addAccountConsent(AdvancedAccountConsent advancedAccountConsent)
            throws ConsentMgtException {

        // Checks run in a fixed order: approval, then user ID, then a non-empty account list, then
        // existence, then state. The first failure decides which exception is thrown.
        if (advancedAccountConsent != null && advancedAccountConsent.getAccountConsentID() != null) {
            if (StringUtils.isBlank(advancedAccountConsent.getApproval())) {
                throw new ConsentMgtException("BAD_REQUEST", "User approval status details should be submitted in order to proceed.");
            } else if (StringUtils.isBlank(advancedAccountConsent.getUserId())) {
                throw new ConsentMgtException("BAD_REQUEST", "User ID should be submitted in order to proceed.");
            } else if (advancedAccountConsent.getAccountIds() == null || advancedAccountConsent.getAccountIds().size() == 0) {
                throw new ConsentMgtException("BAD_REQUEST", "Debtor account details should be submitted in order to proceed.");
            } else {
                AccountsConsentDAO dao = OpenBankingUtil.getAccountsConsentDAOimpl();
                if (dao.isConsentExist(advancedAccountConsent.getAccountConsentID())) {
                    final String resultStatus = dao.getConsentStatus(advancedAccountConsent.getAccountConsentID());
                    // Compares the stored status to AWAITINGAUTHORISATION without regard to case,
                    // so a stored "awaitingauthorisation" passes, while "Authorised" or a null
                    // status throws.
                    if (!AccountStatusEnum.AWAITINGAUTHORISATION.toString().equalsIgnoreCase(resultStatus)) {
                        throw new ConsentMgtException(advancedAccountConsent.getAccountConsentID() + "consent is not available in the "+ AccountStatusEnum.AWAITINGAUTHORISATION.toString() +" state.");
                    } else {
                        final AdvancedAccountConsent response = dao.storeUserConsent(advancedAccountConsent);
                        return response;
                    }
                } else {
                    throw new ConsentMgtException("Consent is not exist with ID : " + advancedAccountConsent.getAccountConsentID());
                }
            }
        } else {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }
    }

    @Override
    public AdvancedAccountConsent updateAccountConsent(AdvancedAccountConsent advancedAccountConsent)
            throws ConsentMgtException {

        // Starts as the input, so an approval other than AUTHORISED returns the caller's object
        // untouched and writes nothing.
        AdvancedAccountConsent response = advancedAccountConsent;

        if (advancedAccountConsent != null && advancedAccountConsent.getAccountConsentID() != null) {
            String consentID = advancedAccountConsent.getAccountConsentID();
            String userID = advancedAccountConsent.getUserId();
            if (isConsentExists(advancedAccountConsent)) {

                // The exact, case-sensitive match on AUTHORISED means an approval of "authorised"
                // skips both the re-authorisation diff and the DAO update.
                if (AccountStatusEnum.AUTHORISED.toString().equals(advancedAccountConsent.getApproval())) {

                    // The diff against the existing binding runs only when re-authorisation
                    // account updates are switched on in the UK spec configuration. Otherwise only
                    // the consent update below runs.
                    if (UKSpecConfigParser.getInstance().isConsentReAuthAccountUpdateEnabled()) {
                        // Consent re-authorization is allowed to customers to retain their initially provided
                        // consent rather than providing a new consent. Once re-authorized, the account consent
                        // binding entries needs to be updated accordingly.
                        final List<String> originalAccounts =
                                getUserAccountConsentByConsentId(consentID).getAccountIds();
                        final List<String> reAuthAccounts = advancedAccountConsent.getAccountIds();
                        // Find accounts to be unlinked from the consent
                        List<String> accountsToRevoke = new ArrayList<>(originalAccounts);
                        // Set difference in both directions. For example, original [A, B] and
                        // re-authorised [B, C] give accountsToRevoke [A] and accountsToAdd [C],
                        // and B is left alone.
                        accountsToRevoke.removeAll(reAuthAccounts);
                        // Find accounts to be added to the consent
                        List<String> accountsToAdd = new ArrayList<>(reAuthAccounts);
                        accountsToAdd.removeAll(originalAccounts);
                        // Add the new accounts to the consent
                        if (!accountsToAdd.isEmpty()) {
                            // Accounts are added before any are revoked. They are stored with
                            // status AUTHORISED and collection method "Re-authorization".
                            storeUserConsentByAccountIDs(consentID, userID, accountsToAdd,
                                                         AccountStatusEnum.AUTHORISED.toString(),
                                                         "Re-authorization");
                        }
                        // Revoke accounts from TPP which no longer need to be accessible
                        if (!accountsToRevoke.isEmpty()) {
                            for (String account : accountsToRevoke) {
                                // Each revocation goes back through revokeAccountByUser, which
                                // checks again that the consent exists and that userID passes
                                // isAuthorized. An exception from any of these leaves the accounts
                                // already added in place, because this method does not undo them.
                                revokeAccountByUser(consentID, userID, account, "Revoked during re-authorization");
                            }
                        }
                    }

                    AccountsConsentDAO dao = OpenBankingUtil.getAccountsConsentDAOimpl();
                    // Runs for every AUTHORISED approval, whether or not the re-authorisation diff
                    // ran, and its result replaces the returned object.
                    response = dao.updateUserConsent(advancedAccountConsent);

                }
                return response;
            } else {
                throw new ConsentMgtException("Consent does not exist with ID: " + advancedAccountConsent.getAccountConsentID());
            }
        } else {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }
    }

    @Override
    public Boolean isConsentExists(AdvancedAccountConsent advancedAccountConsent) throws ConsentMgtException {

        // Returns the DAO's existence answer for the consent ID, wrapped as a Boolean.
        if (OpenBankingUtil.getAccountsConsentDAOimpl().isConsentExist(advancedAccountConsent.getAccountConsentID())) {
            return true;
        }
        return false;
    }

    @Override
    public AccountSetupResponse deleteAccountConsent(String consentId, String clientId)
            throws ConsentMgtException {

        // Only an empty or null ID throws. An unknown consent, like one already revoked or
        // rejected, comes back as a response flagged BAD_REQUEST.
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        }
        AccountSetupResponse response = OpenBankingUtil.getAccountsConsentDAOimpl()
                .getConsentRequestById(consentId);

        if (response == null) {
            response = new AccountSetupResponse();
            response.setError(true);
            response.setErrorStatus("BAD_REQUEST");
            return response;
        } else if (AccountStatusEnum.REVOKED.equals(response.getAccountResponseData().getStatus())
                || AccountStatusEnum.REJECTED.equals(response.getAccountResponseData().getStatus())) {
            response.setError(true);
            response.setErrorStatus("BAD_REQUEST");
        } else if (clientId != null && response.getClientId() != null) {
            if (!response.getClientId().equals(clientId)) {
                response.setError(true);
                response.setErrorStatus("FORBIDDEN");
                return response;
            }

            // The recorded reason names the calling client; clientId "abc" gives "Revoked by abc".
            String reason = "Revoked by ".concat(clientId);
            if (OpenBankingUtil.getAccountsConsentDAOimpl()
                    .revokeConsentById(consentId, clientId, reason)) {
                // The error flag is cleared only when the DAO reports success. A failed revoke
                // returns the response with its flag as fetched.
                response.setError(false);
            }

        }
        return response;
    }

    @Override
    public boolean deleteAccountConsentByUser(String consentId, String userId, String reason)
            throws ConsentMgtException {

        // All three arguments must be non-empty; each missing one raises BAD_REQUEST in the order
        // consent, user, reason. Existence and isAuthorized are then checked before the DAO
        // revokes the whole consent.
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("BAD_REQUEST", "User Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(reason)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent revocation reason should be submitted in order to" +
                    " proceed.");
        } else {
            if (OpenBankingUtil.getAccountsConsentDAOimpl().isConsentExist(consentId)) {
                if (isAuthorized(consentId, userId)) {
                    return OpenBankingUtil.getAccountsConsentDAOimpl()
                            .revokeConsentById(consentId, userId, reason);
                } else {
                    throw new ConsentMgtException("User " + userId + " is not authorized to revoke the consent : " +
                            consentId);
                }
            } else {
                throw new ConsentMgtException("Consent Id does not exist : " + consentId);
            }
        }
    }

    /**
     * Verify the user is authorized to act on the consent.
     * @param consentId consent ID
     * @param userId user ID
     * @return is the user is authorized
     * @throws ConsentMgtException on error
     */
    private boolean isAuthorized(String consentId, String userId) throws ConsentMgtException {

        // Returns false for an empty consent or user ID, or when the tenant lookup throws
        // IdentityRuntimeException. A UserStoreException is rethrown as ConsentMgtException
        // rather than treated as a denial.
        RealmService realmService = null;
        // A user passes in one of two ways. Holding the configured customer care officer role
        // grants access to any consent; otherwise the user must be the one bound to the consent.
        UserStoreManager userStoreManager = null;
        if ((!StringUtils.isEmpty(consentId)) && (!StringUtils.isEmpty(userId))) {
            // Placeholder that the lookup below always overwrites, because the catch returns
            // early.
            int tenantId = -1;
            try {
                tenantId = IdentityTenantUtil.getTenantIdOfUser(userId);
            } catch (IdentityRuntimeException e) {
                log.error("Error in retrieving user tenant name for user: " + userId);
                return false;
            }
            // The realm service comes from the shared data holder and is used to reach the user
            // store of the tenant found above.
            realmService = ConsentDataHolder.getInstance().getRealmService();
            try {
                userStoreManager = realmService.getTenantUserRealm(tenantId)
                        .getUserStoreManager();
                String[] roles = userStoreManager.getRoleListOfUser(userId);
                // A role match ends the check before the consent is read, so officers are allowed
                // even on consents with no user binding.
                if (ArrayUtils.contains(roles, UKSpecConfigParser.getInstance().getCustomerCareOfficerRole())) {
                    return true;
                } else {
                    AdvancedAccountConsent advancedAccountConsent = OpenBankingUtil.getAccountsConsentDAOimpl()
                            .getUserConsentById(consentId);
                    // Case-sensitive match against the bound user; a consent that has no binding
                    // yet denies every user who is not an officer.
                    if (advancedAccountConsent == null || !userId.equals(advancedAccountConsent.getUserId())) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } catch (UserStoreException e) {
                throw new ConsentMgtException(e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsentByUserId(Integer limit, Integer offset,
                                                                   String userId)
            throws ConsentMgtException {
        // Only null paging values are defaulted, to 25 and 0; given values go to the DAO as they
        // are. For example, limit null and offset 50 become 25 and 50.
        limit = limit != null ? limit : 25;
        offset = offset != null ? offset : 0;
        return OpenBankingUtil.getAccountsConsentDAOimpl().searchConsentByUserId(limit, offset, userId);
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsentByClientId(Integer limit, Integer offset,
                                                                     String clientId)
            throws ConsentMgtException {
        // Same paging defaults as the user-ID search: a null limit becomes 25 and a null offset
        // becomes 0.
        limit = limit != null ? limit : 25;
        offset = offset != null ? offset : 0;
        return OpenBankingUtil.getAccountsConsentDAOimpl().searchConsentByClientId(limit, offset, clientId);
    }

    @Override
    public List<ComprehensiveConsentDetails> searchConsents(Integer limit, Integer offset,
                                                            String userId, String clientId, String status,
                                                            Timestamp fromTimestamp, Timestamp toTimestamp,
                                                            Boolean isExcludeExpiredConsents)
            throws ConsentMgtException {
        // The paging defaults apply here too. The other filters, including null timestamps and the
        // expiry flag, go to the DAO unchanged.
        limit = limit != null ? limit : 25;
        offset = offset != null ? offset : 0;
        return OpenBankingUtil.getAccountsConsentDAOimpl()
                .searchConsents(limit, offset, userId, clientId, status, fromTimestamp, toTimestamp,
                        isExcludeExpiredConsents);
    }

    @Override
    public List<String> getUniqueUserIds() throws ConsentMgtException {
        // Straight delegation with no filtering or sorting here.
        return OpenBankingUtil.getAccountsConsentDAOimpl().getUniqueUserIds();
    }

    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {
        // Straight delegation with no filtering or sorting here.
        return OpenBankingUtil.getAccountsConsentDAOimpl().getUniqueClientIds();
    }

    @Override
    public List<ComprehensiveConsentDetails> searchLatestConsentByUserIdAndClientIdAndStatus(String userId,
                                                                                             String clientId,
                                                                                             String status,
                                                                                             Boolean isMultipleConsents)
            throws ConsentMgtException {
        // Arguments pass to the DAO unchanged; no defaulting or validation happens here.
        return OpenBankingUtil.getAccountsConsentDAOimpl()
                .searchLatestConsentByUserIdAndClientIdAndStatus(userId, clientId, status, isMultipleConsents);
    }

    @Override
    public List<ComprehensiveConsentDetails> searchAllConsentsByUserIdClientIdStatusConsentID(String userId,
                                                                                              String clientId,
                                                                                              String status,
                                                                                              String consentID)
            throws ConsentMgtException {
        // Arguments pass to the DAO unchanged; no defaulting or validation happens here.
        return OpenBankingUtil.getAccountsConsentDAOimpl()
                .searchAllConsentsByUserIdClientIdStatusConsentID(userId, clientId, status, consentID);
    }

    @Override
    public boolean revokeAccountByUser(String consentId, String userId, String accountId,
                                       String reason) throws ConsentMgtException {

        // Consent, user and account IDs must be non-empty, but reason is not checked, unlike in
        // deleteAccountConsentByUser. The same existence and isAuthorized gate then applies before
        // a single account is unbound.
        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("BAD_REQUEST", "User Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(accountId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Account Id should be submitted in order to proceed.");
        } else {
            if (OpenBankingUtil.getAccountsConsentDAOimpl().isConsentExist(consentId)) {
                if (isAuthorized(consentId, userId)) {
                    return OpenBankingUtil.getAccountsConsentDAOimpl()
                            .revokeAccountById(consentId, userId, accountId, reason);
                } else {
                    throw new ConsentMgtException("User " + userId + " is not authorized to remove account : " +
                            accountId + " from the consent : " + consentId);
                }
            } else {
                throw new ConsentMgtException("Consent Id does not exist : " + consentId);
            }
        }
    }

    @Override
    public boolean storeUserConsentByAccountIDs(String consentID, String userID, List<String> accountIDs,
                                                String status, String collectionMethod) throws ConsentMgtException {
        // Only consent and user IDs are required. The status then decides whether the account list
        // is cleaned before it is stored.
        if (StringUtils.isEmpty(consentID)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(userID)) {
            throw new ConsentMgtException("BAD_REQUEST", "User Id should be submitted in order to proceed.");
        } else if (!StringUtils.isEmpty(status) && (!AccountStatusEnum.REJECTED.toString().equals(status))) {
            // drop null or "" entries from the account list unless the consent is rejected
            accountIDs.removeAll(Arrays.asList(null, ""));
        }
        // The cleaning edits the caller's list in place, so the list must be modifiable. For
        // example, ["A", "", null, "B"] with status AUTHORISED becomes ["A", "B"], while under
        // REJECTED or an empty status it goes through untouched.
        return OpenBankingUtil.getAccountsConsentDAOimpl().storeUserConsentByAccountIDs(consentID, userID, accountIDs,
                                                                                        status, collectionMethod);
    }
}
