package com.miverex.finance.open.banking.consent.authorize.steps.impl.util;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * Looks up the multiple authorization session of a payment consent.
 */
public class MultipleAuthorizationUtil {

    private static final Log log = LogFactory.getLog(MultipleAuthorizationUtil.class);

    /**
     * Returns the session for the consent: "Error" is "false" on success and an error message
     * otherwise, "MultiAuthData" is the session (null when none has been started) and
     * "SelectedAccount" the account it authorises.
     *
     * @param consentId the payment consent
     * @param userId    the user deciding on it
     * @return the session data
     */
    public static Map<String, Object> getMultipleAuthorizationSession(String consentId, String userId) {
        Map<String, Object> dataMap = new HashMap<>();
        MultipleAuthorizationMgtService mgtService = (MultipleAuthorizationMgtService)
                PrivilegedCarbonContext.getThreadLocalCarbonContext()
                        .getOSGiService(MultipleAuthorizationMgtService.class, null);
        MultipleAuthorizationData multiAuthData;
        try {
            multiAuthData = mgtService.getMultipleAuthorizationByConsentId(consentId);
        } catch (OpenBankingException e) {
            log.error("Error while retrieving multiple authorization data", e);
            dataMap.put("Error", e.getMessage());
            return dataMap;
        }
        if (multiAuthData != null) {
            dataMap.put("SelectedAccount", multiAuthData.getSelectedAccount());
        }
        dataMap.put("MultiAuthData", multiAuthData);
        dataMap.put("Error", "false");
        return dataMap;
    }
}
