/*
 * Persistence step that records one user's approve or reject vote in a multiple-authorization
 * session for a UK payment consent. Only the "Any" multi-authorization type is handled. If no
 * session exists yet, it fetches the user's payable accounts. It then opens a session when the
 * chosen debtor account needs multiple authorisers, and records the current user's status in that
 * session. When a session is found or created, it sets shouldAddUserConsent to false in the shared
 * step metadata. UserConsentPersistenceStep reads that flag and then skips its own persistence.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.persist;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.DataRetreivalUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.MultipleAuthorizationUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * Class that persists the multiple authorization data
 */
public class MultipleAuthPersistenceStep implements ConsentPersistStep {

    private static final Log log = LogFactory.getLog(MultipleAuthPersistenceStep.class);
    private static final String PAYMENTS = "payments";
    private static final String APPROVE = "approve";

    /**
     * Update the multi-authorisation status of the current user for UK payment consents. When a
     * multiple authorization session exists, the user consent is not added by the later step.
     */
    @Override
    public boolean execute(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        // The step is skipped, returning true, for non-UK regions, for non-payment types, or when
        // no multiAuthType is stored. Such consents flow on to later steps untouched.
        if (!consentPersistData.getRegion().equalsIgnoreCase("UK") ||
                !consentPersistData.getType().equalsIgnoreCase(PAYMENTS) ||
                consentPersistData.getMetadata().get("multiAuthType") == null) {
            return true;
        }

        Map<String, String> consentMetadata = consentPersistData.getMetadata();
        String consentId = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        // The debtor account comes from the per-request step metadata, not from the consent's own
        // stored metadata like the values below.
        String paymentAccount = (String) metadata.get("account_id");
        String multipleAuthorizationType = consentMetadata.get("multiAuthType");
        String sessionExpiry = consentMetadata.get("multiAuthExpiry");
        String clientId = consentMetadata.get("clientId");
        String approval = consentPersistData.getApproval();
        MultipleAuthorizationData multiAuthSession;

        if (multipleAuthorizationType != null && multipleAuthorizationType.equals("Any")) {
            Map<String, Object> dataMap =
                    MultipleAuthorizationUtil.getMultipleAuthorizationSession(consentId, userId);
            // The lookup signals success only with the exact string "false" under "Error". A
            // missing key compares as null, so it also logs and fails the step.
            if (!"false".equals(dataMap.get("Error"))) {
                log.error(dataMap.get("Error"));
                return false;
            }
            multiAuthSession = (MultipleAuthorizationData) dataMap.get("MultiAuthData");
            MultipleAuthorizationMgtService mgtService = (MultipleAuthorizationMgtService)
                    PrivilegedCarbonContext.getThreadLocalCarbonContext().
                    getOSGiService(MultipleAuthorizationMgtService.class, null);

            // A null session means this is the first authoriser for the consent, so the session
            // must be built from the account's configured authorisers.
            if (multiAuthSession == null) {
                Map<String, String> parameters = new HashMap<>();
                String accountsURL = UKSpecConfigParser.getInstance().getPayableAccountsRetriveEndpoint();

                parameters.put("userID", userId);
                parameters.put("consentID", consentId);

                String payableAccounts = DataRetreivalUtil.getAccountsFromEndpoint(accountsURL, parameters,
                        new HashMap<>());
                // The endpoint response must be a JSON object with a "data" array whose elements
                // each carry an "account_id" string.
                JSONArray accountArray = new JSONObject(payableAccounts).getJSONArray("data");
                JSONObject selectedAccount = null;
                // The whole array is scanned without stopping, so if several entries share the
                // payment account id, the last one wins.
                for (int i = 0; i < accountArray.length(); i++) {
                    String accountId = accountArray.getJSONObject(i).getString("account_id");
                    if (accountId.equals(paymentAccount)) {
                        selectedAccount = accountArray.getJSONObject(i);
                    }
                }
                // A missing account, or one whose authorizationMethod is not "multiple", leaves
                // multiAuthSession null. No vote is recorded and shouldAddUserConsent stays unset,
                // so the normal user consent path runs.
                if (selectedAccount != null && "multiple".equals(selectedAccount.getString(
                        "authorizationMethod"))) {
                    JSONArray userArray = selectedAccount.getJSONArray("authorizationUsers");
                    // The stored expiry is parsed as epoch milliseconds, which is what the
                    // Date(long) constructor expects.
                    Date expiryDate = new Date(Long.parseLong(sessionExpiry));
                    MultipleAuthorizationData.Builder builder =
                            new MultipleAuthorizationData.Builder(expiryDate, clientId,
                                    consentId, paymentAccount);
                    // Example: authorizationUsers [{"user_id":"u1"},{"user_id":"u2"}] adds both u1
                    // and u2 to the session, whichever of them is the current user.
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject user = userArray.getJSONObject(i);
                        builder.addUser(user.getString("user_id"));
                    }
                    multiAuthSession = builder.build();
                    try {
                        mgtService.initiateMultipleAuthorization(multiAuthSession);
                    } catch (OpenBankingException e) {
                        log.error("Error while initiating Multiple Authorization");
                        return false;
                    }
                }

            }
            MultipleAuthorizationUserStatusEnum statusEnum;
            // The match is exact and case-sensitive, so any other approval value, null included,
            // is recorded as REJECTED.
            if (APPROVE.equals(approval)) {
                statusEnum = MultipleAuthorizationUserStatusEnum.APPROVED;
            } else {
                statusEnum = MultipleAuthorizationUserStatusEnum.REJECTED;
            }
            if (multiAuthSession != null) {
                // The flag is set before the status update, so it stays false even if the update
                // then fails and the step returns false.
                metadata.put("shouldAddUserConsent", false);
                try {
                    mgtService.addUserAuthorizationByConsentId(consentId, userId, statusEnum);
                } catch (OpenBankingException e) {
                    log.error("Error updating Multiple Authorization status ", e);
                    return false;
                }
            }
        }
        return true;
    }
}
