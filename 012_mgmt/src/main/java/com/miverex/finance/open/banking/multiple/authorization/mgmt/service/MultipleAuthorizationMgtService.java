/*
 * Declares the operations for multi-party consent authorization: storing a new record, reading it
 * back by consent ID, recording one user's decision, and deriving the overall status from the
 * users' individual statuses.
 */
package com.miverex.finance.open.banking.multiple.authorization.mgmt.service;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationStatusEnum;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

public interface MultipleAuthorizationMgtService {

    int initiateMultipleAuthorization(MultipleAuthorizationData multipleAuthorizationData)
            throws OpenBankingException;

    MultipleAuthorizationData getMultipleAuthorizationByConsentId(String consentId)
            throws OpenBankingException;

    /**
     * Returns the record after both the user's new status and the recalculated overall status have
     * been applied.
     */
    MultipleAuthorizationData addUserAuthorizationByConsentId(String consentId, String userId,
                                                              MultipleAuthorizationUserStatusEnum status)
            throws OpenBankingException;

    MultipleAuthorizationStatusEnum getMultipleAuthorizationStatus(MultipleAuthorizationData multipleAuthorizationData)
            throws OpenBankingException;
}
