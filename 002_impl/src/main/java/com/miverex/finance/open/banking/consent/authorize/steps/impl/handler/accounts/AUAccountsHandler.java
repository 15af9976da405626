/*
 * For AU consents, fetches the user's sharable accounts from the configured back-end endpoint,
 * sending the user and consent ids as query parameters. It puts the response's "data" member into
 * the page JSON under "accounts". Other regions get true with the JSON untouched; a failed call or
 * an unparsable body returns false.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.accounts;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.DataRetreivalUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Account handling for the AU specification: the user's sharable accounts for the CDR consent.
 */
public class AUAccountsHandler extends AccountsHandler {

    private static final Log log = LogFactory.getLog(AUAccountsHandler.class);
    private static final String USER_ID_KEY_NAME = "userID";
    private static final String CONSENT_ID_KEY_NAME = "consentID";

    /**
     * Make call to the core banking system and obtain the user's sharable accounts.
     *
     * @param consentData - Consent data
     * @param jsonObject  - JSON object to populate
     */
    @Override
    public boolean addAccountInfo(ConsentData consentData, JSONObject jsonObject) {

        if (!"AU".equalsIgnoreCase(consentData.getRegion())) {
            return true;
        }

        Map<String, String> parameters = new HashMap<>();
        // A null user or consent id is dropped from the query by getAccountsFromEndpoint, which
        // skips null values.
        parameters.put(USER_ID_KEY_NAME, consentData.getUserId());
        parameters.put(CONSENT_ID_KEY_NAME, consentData.getConsentId());

        String accountData = DataRetreivalUtil.getAccountsFromEndpoint(
                CommonConfigParser.getInstance().getSharableAccountsRetriveEndpoint(), parameters, new HashMap<>());
        // Null means the request failed or the endpoint answered with a status other than 200.
        if (accountData == null) {
            log.error("Unable to load accounts data for the consent");
            return false;
        }

        try {
            JSONObject jsonAccountData = (JSONObject) new JSONParser().parse(accountData);
            // A body without a "data" member stores null under "accounts" and still returns true.
            jsonObject.put("accounts", jsonAccountData.get("data"));
            return true;
        } catch (ParseException e) {
            log.error("Error while parsing account JSON", e);
            return false;
        }
    }
}
