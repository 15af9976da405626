/*
 * Implements the Berlin accounts consent operations as a process-wide singleton that validates
 * input, checks TPP or user ownership, and then hands each operation to the accounts DAO returned
 * by OpenBankingUtil. TPP-facing calls require both a consent id and a TPP unique id. A stored
 * consent whose TPP id differs from the caller's is reported the same way as a missing one.
 * Creation validates the recurrence and frequency fields, normalises validUntil, stores the
 * request and fills fixed SCA fields into the response. User revocation requires the consent to be
 * VALID and the caller to own it or hold the customer care officer role, then marks it REVOKED.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service;

import com.miverex.finance.open.banking.common.config.berlin.BerlinSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.ConsentUnknownException;
import com.miverex.finance.open.banking.common.exception.InvalidPayloadException;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.internal.ConsentDataHolder;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Authentication;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Challenge;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Links;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.AuthenticationTypeEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentAPIValidation;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.OpenBankingUtil;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.OtpFormatEnum;

import java.sql.Timestamp;
import java.util.ArrayList;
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
 * Accounts API consent management service implementation layer.
 */
public class AccountsConsentMgtServiceImpl extends ConsentMgtServiceImpl implements AccountsConsentMgtService {

    /**
     * Created eagerly when the class loads. With the private constructor, getInstance always
     * returns this one instance, which holds no instance fields.
     */
    private static final AccountsConsentMgtServiceImpl accountsConsentMgtService =
            new AccountsConsentMgtServiceImpl();
    private static Log log = LogFactory.getLog(AccountsConsentMgtServiceImpl.class);

    public static AccountsConsentMgtServiceImpl getInstance() {
        return accountsConsentMgtService;
    }

    private AccountsConsentMgtServiceImpl() {
    }

    @Override
    public AccountConsentResponse storeAccountConsent(AccountConsentRequest accountConsentRequest) throws
            ConsentMgtException {

        if (log.isDebugEnabled()) {
            log.debug(String
                    .format("Account consent request is to be persisted, which mapped to clientId '%s'.",
                            accountConsentRequest.getTPPUniqueId()));
        }
        // A null or empty TPP unique id is rejected before the consent body is examined.
        if (StringUtils.isEmpty(accountConsentRequest.getTPPUniqueId())) {
            throw new InvalidPayloadException("Client Id should be submitted in order to proceed.");
        }
        AccountConsent accountConsent = accountConsentRequest.getAccountConsent();

        // All four fields must be non-null. The later branches unbox getFrequencyPerDay and
        // getRecurringIndicator, which relies on this check having passed first.
        if (accountConsent == null || (accountConsent.getRecurringIndicator() == null
                || accountConsent.getValidUntil() == null ||
                accountConsent.getFrequencyPerDay() == null || accountConsent.getCombinedServiceIndicator() == null)) {
            //Mandatory parameters not submitted
            throw new InvalidPayloadException("Invalid request payload.");
        } else if (accountConsent.getFrequencyPerDay() < 1) {
            // A zero or negative frequency is rejected, e.g. frequencyPerDay 0.
            throw new InvalidPayloadException("Frequency per day have to be greater than zero.");

        } else if (!accountConsent.getRecurringIndicator() && accountConsent.getFrequencyPerDay() > 1) {
            // A one-time consent (recurringIndicator false) may only have frequency 1. For
            // example, false with 2 is rejected here, false with 1 passes, and true with any value
            // of at least 1 passes.
            throw new InvalidPayloadException("Set frequency per day attribute as 1,for one time account " +
                    "access.");
        } else {
            // validUntil is replaced by whatever ConsentAPIValidation.validateValidUntil returns,
            // so the stored date can differ from the submitted one.
            accountConsent.setValidUntil(ConsentAPIValidation
                    .validateValidUntil(accountConsent.getValidUntil()));
            accountConsentRequest.setAccountConsent(accountConsent);
        }
        // Reached only after every validation rule has passed. The DAO builds the response, and
        // the SCA fields set just after this overwrite whatever it put there.
        AccountConsentResponse accountConsentResponse = (OpenBankingUtil.getAccountsConsentDAOimpl()
                .storeConsentRequest(accountConsentRequest));
        // Add placeholder SCA-method data, since these json fields are mandatory
        // in the account consent creation response
        setupDummyScaResponse(accountConsentResponse);
        return accountConsentResponse;
    }

    /**
     * Fills fixed values that do not depend on the consent: an empty SCA method list, CHIP_OTP as
     * the chosen method, a CHARACTERS OTP challenge, empty Links and an empty PSU message.
     */
    private void setupDummyScaResponse(AccountConsentResponse accountConsentResponse) {
        accountConsentResponse.setSCAMethods(new ArrayList<>());

        Authentication authentication = new Authentication();
        authentication.setAuthenticationType(AuthenticationTypeEnum.CHIP_OTP);
        accountConsentResponse.setChosenSCAMethod(authentication);

        Challenge challenge = new Challenge();
        challenge.setOtpFormat(OtpFormatEnum.CHARACTERS);
        accountConsentResponse.setChallengeData(challenge);

        accountConsentResponse.setLinks(new Links());
        accountConsentResponse.setPSUMessage("");
    }

    /**
     * Both ids must be non-empty. The consent is then fetched by id and returned only if its
     * stored TPP id equals the caller's exactly, since String.equals is case-sensitive.
     */
    @Override
    public AccountResource getAccountConsent(AccountConsentIdentifier accountConsentIdentifier) throws
            ConsentMgtException {

        if (StringUtils.isEmpty(accountConsentIdentifier.getConsentId())) {
            throw new InvalidPayloadException("Consent Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(accountConsentIdentifier.getTPPUniqueId())) {
            throw new InvalidPayloadException("Client Id should be submitted in order to proceed.");
        }
        AccountResource response = OpenBankingUtil.getAccountsConsentDAOimpl()
                .getAccountConsentById(accountConsentIdentifier);

        // A missing consent and one that belongs to another TPP both produce
        // ConsentUnknownException, so the caller cannot tell whether the id exists.
        if (response != null && accountConsentIdentifier.getTPPUniqueId()
                .equals(response.getTPPUniqueId())) {
            return response;
        } else {
            throw new ConsentUnknownException("Unknown Consent-id.");
        }
    }

    /**
     * Applies the same checks and ownership rule as getAccountConsent, but reads through the DAO's
     * status lookup and returns the transaction status as a string.
     */
    @Override
    public String getAccountTransactionStatus(AccountConsentIdentifier accountConsentIdentifier)
            throws ConsentMgtException {
        if (StringUtils.isEmpty(accountConsentIdentifier.getConsentId())) {
            throw new InvalidPayloadException("Consent Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(accountConsentIdentifier.getTPPUniqueId())) {
            throw new InvalidPayloadException("Client Id should be submitted in order to proceed.");
        }
        AccountResource response = OpenBankingUtil.getAccountsConsentDAOimpl()
                .getAccountConsentStatusById(accountConsentIdentifier);
        if (response != null && accountConsentIdentifier.getTPPUniqueId()
                .equals(response.getTPPUniqueId())) {
            return response.getTransactionStatus().toString();
        } else {
            throw new ConsentUnknownException("Unknown Consent-id.");
        }
    }

    @Override
    public void deleteAccountConsent(AccountConsentIdentifier accountConsentIdentifier)
            throws ConsentMgtException {
        if (StringUtils.isEmpty(accountConsentIdentifier.getConsentId())) {
            throw new InvalidPayloadException("Consent Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(accountConsentIdentifier.getTPPUniqueId())) {
            throw new InvalidPayloadException("Client Id should be submitted in order to proceed.");
        }
        // The recorded reason names the requesting TPP, e.g. TPP id "tpp-1" gives "Delete by
        // tpp-1".
        String reason = "Delete by ".concat(accountConsentIdentifier.getTPPUniqueId());

        boolean revokedByTPP = true;

        // Deletion is passed to the DAO as a status change to TERMINATED, flagged as
        // TPP-initiated. No ownership lookup happens here; the TPP id goes to the DAO along with
        // the consent id.
        OpenBankingUtil.getAccountsConsentDAOimpl().updateConsentStatusById(accountConsentIdentifier.getConsentId(),
                accountConsentIdentifier.getTPPUniqueId(), reason, ConsentStatusEnum.TERMINATED, revokedByTPP);
    }

    /**
     * Always flags the change as TPP-initiated. The reason is not validated and reaches the DAO as
     * given.
     */
    @Override
    public void updateConsentStatusById(AccountConsentIdentifier accountConsentIdentifier, ConsentStatusEnum newStatus,
            String reason) throws ConsentMgtException {

        if (StringUtils.isEmpty(accountConsentIdentifier.getConsentId())) {
            throw new InvalidPayloadException("Consent Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(accountConsentIdentifier.getTPPUniqueId())) {
            throw new InvalidPayloadException("Client Id should be submitted in order to proceed.");
        } else if (StringUtils.isEmpty(newStatus.toString())) {
            throw new InvalidPayloadException("New status should be submitted in order to proceed.");
        }
        boolean revokedByTPP = true;

        OpenBankingUtil.getAccountsConsentDAOimpl().updateConsentStatusById(accountConsentIdentifier.getConsentId(),
                accountConsentIdentifier.getTPPUniqueId(), reason, newStatus, revokedByTPP);
    }

    /**
     * No validation happens here; the user consent goes straight to the DAO.
     */
    @Override
    public void addAccountConsent(UserAccountConsent userAccountConsent) throws ConsentMgtException {
        OpenBankingUtil.getAccountsConsentDAOimpl().addUserConsent(userAccountConsent);
    }

    @Override
    public UserAccountConsent getAccessAccountLists(String consentId, String tppUniqueId) throws ConsentMgtException {
        return OpenBankingUtil.getAccountsConsentDAOimpl().getListOfAccessAccounts(consentId, tppUniqueId);
    }

    @Override
    public List<AccountResource> searchConsents(Integer limit, Integer offset, String psuId, String tppUniqueId,
            String consentStatus, Timestamp fromTimestamp, Timestamp toTimestamp) throws ConsentMgtException {

        // Default limit is 25 and default offset is zero.
        limit = (limit != null) ? limit : 25;
        // Only null values are defaulted. The other arguments, including null filters, reach the
        // DAO unchanged, and limit and offset are not range-checked here.
        offset = (offset != null) ? offset : 0;
        return OpenBankingUtil.getAccountsConsentDAOimpl()
                .searchConsents(limit, offset, psuId, tppUniqueId, consentStatus, fromTimestamp, toTimestamp);
    }

    /**
     * Checks the three inputs in order, and each failure raises ConsentMgtException with a
     * BAD_REQUEST code. It then loads the consent and revokes it only when it is VALID and
     * isAuthorized passes. Returns true on success; every refusal is thrown as an exception, so
     * false is never returned.
     */
    @Override
    public boolean deleteAccountConsentByUser(String consentId, String userId, String reason)
            throws ConsentMgtException {

        AccountResource accountResource;

        if (StringUtils.isEmpty(consentId)) {
            throw new ConsentMgtException("BAD_REQUEST", "Consent Id should be submitted in order to proceed.");
        }
        if (StringUtils.isEmpty(userId)) {
            throw new ConsentMgtException("BAD_REQUEST", "User Id should be submitted in order to proceed.");
        }
        if (StringUtils.isEmpty(reason)) {
            throw new ConsentMgtException("BAD_REQUEST",
                    "Consent revocation reason should be submitted in order to proceed.");
        }
        //To check whether the requested consent id is available.(Not-revoked)
        accountResource = OpenBankingUtil.getAccountsConsentDAOimpl().getAccountResourcesForConsentRevocation(consentId);

        // Any status other than VALID, such as an already revoked or terminated consent, is
        // reported as a non-existent consent id.
        if (accountResource.getConsentStatus() == ConsentStatusEnum.VALID) {
            //if user (or) CCO authorized for the consent revocation
            if (isAuthorized(accountResource, userId)) {
                // The consent is marked REVOKED with revokedByTPP false. The revoking user's id
                // goes into the argument position that the TPP-facing calls fill with the TPP id.
                boolean revokedByTPP = false;
                OpenBankingUtil.getAccountsConsentDAOimpl()
                        .updateConsentStatusById(consentId, userId, reason, ConsentStatusEnum.REVOKED, revokedByTPP);
            } else {
                throw new ConsentMgtException(
                        "User " + userId + " is not authorized to revoke the consent : " + consentId);
            }
        } else {
            throw new ConsentMgtException("Consent Id does not exist : " + consentId);
        }
        return true;
    }

    /**
     * To check whether a user is a CCO or is authorized to access this consent.
     *
     * @param accountResource AccountResource real DB object.
     * @param userId          user Id
     * @return a Boolean value.
     */
    private boolean isAuthorized(AccountResource accountResource, String userId) throws ConsentMgtException {
        // -1 is only a placeholder: either it is overwritten before use or the method returns
        // first.
        int tenantId = -1;
        boolean authorized = false;

        if (StringUtils.isEmpty(userId)) {
            return authorized;
        }
        // A user whose tenant cannot be resolved is logged and treated as unauthorized, whereas a
        // user-store failure further down is rethrown as ConsentMgtException.
        try {
            tenantId = IdentityTenantUtil.getTenantIdOfUser(userId);
        } catch (IdentityRuntimeException e) {
            log.error("Error in retrieving user tenant name for user: " + userId);
            return authorized;
        }
        RealmService realmService = ConsentDataHolder.getInstance().getRealmService();
        try {
            UserStoreManager userStoreManager = realmService.getTenantUserRealm(tenantId).getUserStoreManager();
            // The customer care officer role from BerlinSpecConfigParser is checked first, so such
            // a user may revoke any consent. Otherwise the user id must exactly equal the
            // consent's PSU id. ArrayUtils.contains returns false for a null role array.
            String roles[] = userStoreManager.getRoleListOfUser(userId);
            //if CCO is accessing the accounts consent
            if (ArrayUtils.contains(roles, BerlinSpecConfigParser.getInstance().getCustomerCareOfficerRole())) {
                authorized = true;
            }
            //If consent owner is accessing the consent
            else if (accountResource != null && userId.equals(accountResource.getPSUId())) {
                authorized = true;
            }
        } catch (UserStoreException e) {
            throw new ConsentMgtException(e.getMessage(), e);
        }
        return authorized;
    }

    /**
     * Delegates directly; the DAO decides which recurring consents for this PSU and TPP count as
     * old.
     */
    @Override
    public void expireOldRecurringConsents(String psuId, String tppUniqueId) throws ConsentMgtException {
        OpenBankingUtil.getAccountsConsentDAOimpl().expireOldRecurringConsents(psuId, tppUniqueId);
    }

    @Override
    public List<String> getUniqueClientIds() throws ConsentMgtException {
        return OpenBankingUtil.getAccountsConsentDAOimpl().getUniqueClientIds();
    }
}
