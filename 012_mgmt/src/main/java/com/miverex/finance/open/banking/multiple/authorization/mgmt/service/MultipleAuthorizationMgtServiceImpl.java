/*
 * Implements the service as one shared instance that holds no per-request state, and passes
 * storage work to the DAO obtained from MultipleAuthorizationMgtUtil on every call. Recording a
 * decision chains the other methods: it loads the record by consent ID, checks that the user is a
 * listed party, saves that user's new status, recomputes the overall status from all users and
 * saves that too. One rejection rejects the whole authorization, and it becomes authorised only
 * when the number of approvals equals the required number of approvers.
 */
package com.miverex.finance.open.banking.multiple.authorization.mgmt.service;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationUser;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationMgtUtil;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationStatusEnum;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultipleAuthorizationMgtServiceImpl implements MultipleAuthorizationMgtService {

    private static Log log = LogFactory.getLog(MultipleAuthorizationMgtServiceImpl.class);
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to obtain it.
     */
    private static final MultipleAuthorizationMgtServiceImpl instance = new MultipleAuthorizationMgtServiceImpl();

    private MultipleAuthorizationMgtServiceImpl() {
    }

    public static MultipleAuthorizationMgtServiceImpl getInstance() {
        return instance;
    }

    @Override
    public int initiateMultipleAuthorization(MultipleAuthorizationData multipleAuthorizationData)
            throws OpenBankingException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Multiple Authorization request is to be persisted, " +
                    "which mapped to clientId '%s'.", multipleAuthorizationData.getClientId()));
        }
        // Returns whatever int the DAO gives back for the stored record.
        return MultipleAuthorizationMgtUtil.getMultipleAuthorizationDAO()
                .storeMultipleAuthorizationData(multipleAuthorizationData);
    }

    @Override
    public MultipleAuthorizationData getMultipleAuthorizationByConsentId(String consentId)
            throws OpenBankingException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Multiple Authorization Data requested for consentId '%s'.", consentId));
        }
        return MultipleAuthorizationMgtUtil.getMultipleAuthorizationDAO().getMultipleAuthorizationData(consentId);
    }

    @Override
    public MultipleAuthorizationData addUserAuthorizationByConsentId(String consentId, String userId,
                                                                     MultipleAuthorizationUserStatusEnum statusEnum)
            throws OpenBankingException {

        // Both inputs are checked before any read, so a missing user ID or status fails without
        // touching storage; an empty user ID counts as missing.
        if (StringUtils.isEmpty(userId)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("User not provided for authorization update for consentId '%s'.", consentId));
            }
            throw new OpenBankingException("User not provided");
        }

        if (statusEnum == null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Authorization status not provided for authorization update " +
                        "for consentId '%s'.", consentId));
            }
            throw new OpenBankingException("Status not provided");
        }

        MultipleAuthorizationData authorizationData = getMultipleAuthorizationByConsentId(consentId);

        /* User Validations on whether user is a valid party. */
        MultipleAuthorizationUser authorizationUser = authorizationData.getUsers().get(userId);

        // Only users present in the record's map can record a decision. An unknown ID is refused
        // before anything is written.
        if (authorizationUser == null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("User %s is not a valid authorization party for Consent id %s",
                        userId, consentId));
            }
            throw new OpenBankingException("Not A Valid Authorization party");
        }

        authorizationUser.setStatus(statusEnum.toString());

        // The user's row is written before the overall status is computed, so this write stays
        // saved even if a later step throws.
        MultipleAuthorizationMgtUtil.getMultipleAuthorizationDAO()
                .updateMultipleAuthorizationUserStatus(authorizationUser);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Storing %s User Authorization Status for Consent id %s '.",
                    userId, consentId));
        }

        authorizationData.getUsers().put(userId, authorizationUser);

        // Recomputed from the in-memory map, which already holds the new status, so no second read
        // is needed.
        MultipleAuthorizationStatusEnum updatedStatus = getMultipleAuthorizationStatus(authorizationData);
        authorizationData.setStatus(updatedStatus.toString());

        // Saves the recomputed overall status against the consent ID.
        MultipleAuthorizationMgtUtil.getMultipleAuthorizationDAO()
                .updateMultipleAuthorizationStatus(consentId, updatedStatus.toString());

        return authorizationData;
    }

    @Override
    public MultipleAuthorizationStatusEnum getMultipleAuthorizationStatus(MultipleAuthorizationData multipleAuthorizationData)
            throws OpenBankingException {

        if (multipleAuthorizationData == null) {
            throw new OpenBankingException("Multiple Authorization Data should be submitted for processing");
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Calculating authorization status for MultiAuthorization ID %s",
                    multipleAuthorizationData.getAuthorizationId()));
        }

        // Counts approvals while scanning; the first REJECTED user ends the scan at once, whatever
        // the remaining users hold.
        int authorizedCount = 0;

        for (MultipleAuthorizationUser authorizationUser : multipleAuthorizationData.getUsers().values()) {

            String currentStatus = authorizationUser.getStatus();

            if (MultipleAuthorizationUserStatusEnum.APPROVED.toString().equals(currentStatus)) {
                authorizedCount++;
            } else if (MultipleAuthorizationUserStatusEnum.REJECTED.toString().equals(currentStatus)) {
                return MultipleAuthorizationStatusEnum.REJECTED;
            }

        }

        // Compares the approval count for exact equality with the record's required count.
        // Example: with 3 required and users APPROVED, APPROVED and one with no status yet, the
        // count is 2, so the result is AWAITING_FURTHER_AUTHORISATION; a third approval makes it
        // AUTHORISED. Any status other than APPROVED or REJECTED counts as not yet approved.
        if (multipleAuthorizationData.getNumberOfFullAuthorizedUsers() == authorizedCount) {
            return MultipleAuthorizationStatusEnum.AUTHORISED;
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("%d of %d authorized for  MultiAuthorization ID %s", authorizedCount,
                    multipleAuthorizationData.getNumberOfFullAuthorizedUsers(),
                    multipleAuthorizationData.getAuthorizationId()));
        }

        return MultipleAuthorizationStatusEnum.AWAITING_FURTHER_AUTHORISATION;
    }
}
