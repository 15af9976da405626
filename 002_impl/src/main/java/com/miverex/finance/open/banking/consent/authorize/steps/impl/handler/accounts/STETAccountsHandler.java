/*
 * Fetches the user's account data for a STET consent from the configured core banking endpoint and
 * stores the raw response string under the accounts key of the consent JSON. The user ID and
 * consent ID are sent as request parameters, with no headers. The result is false for other
 * regions and when the endpoint returns nothing.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.accounts;

import com.miverex.finance.open.banking.common.config.stet.STETSpecConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.DataRetreivalUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

/**
 * Initial implementation of account handling for STET specification.
 */
public class STETAccountsHandler extends AccountsHandler {

    private static final Log log = LogFactory.getLog(STETAccountsHandler.class);
    private static final String USER_ID_KEY_NAME = "userID";
    private static final String CONSENT_ID_KEY_NAME = "consentID";

    /**
     * Make call to the core banking system and obtain the account IDs.
     *
     * @param consentData - Consent data
     * @param jsonObject  - JSON object to populate
     */
    @Override
    public boolean addAccountInfo(ConsentData consentData, JSONObject jsonObject) {

        String accountsURL;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> parameters = new HashMap<>();

        // Unlike the Berlin and UK handlers, this handler reports a region mismatch as failure.
        if (!"STET".equalsIgnoreCase(consentData.getRegion())) {
            return false;
        }

        accountsURL = STETSpecConfigParser.getInstance().getSharableAccountsRetriveEndpoint();

        parameters.put(USER_ID_KEY_NAME, consentData.getUserId());
        parameters.put(CONSENT_ID_KEY_NAME, consentData.getConsentId());

        String accountData = DataRetreivalUtil.getAccountsFromEndpoint(accountsURL, parameters, headers);

        if (accountData == null) {
            if (log.isDebugEnabled()) {
                log.debug("Account IDs are unavailable");
            }
            return false;
        }

        // The response is stored as the unparsed string, not as a JSON structure.
        jsonObject.put("accounts", accountData);

        return true;
    }
}
