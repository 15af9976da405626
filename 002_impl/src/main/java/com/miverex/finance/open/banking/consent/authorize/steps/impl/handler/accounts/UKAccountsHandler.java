/*
 * Loads the accounts a UK consent may use and adds them, along with any payment selection, to the
 * consent JSON. addAccountInfo picks the payable or sharable accounts endpoint from the consent
 * type and fetches the account data. It then checks transactionData for a debtor account, a
 * multi-authorisation selection or a reauthorisation selection. Last, it stores the response's
 * data array under accounts. validateDebtorAccount and setReAuthDisplayNames each parse the same
 * response string again and search its data array by account_id.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.accounts;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.DataRetreivalUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.MultipleAuthorizationUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Initial implementation of account handling for UK specification.
 */
public class UKAccountsHandler extends AccountsHandler {

    private static final Log log = LogFactory.getLog(UKAccountsHandler.class);
    private static final String ACCOUNTS = "accounts";
    private static final String PAYMENTS = "payments";
    private static final String USER_ID_KEY_NAME = "userID";
    private static final String CONSENT_ID_KEY_NAME = "consentID";

    /**
     * Make call to the core banking system and obtain the accounts related information.
     *
     * @param consentData - Consent data
     * @param jsonObject  - JSON object to populate
     */
    @Override
    public boolean addAccountInfo(ConsentData consentData, JSONObject jsonObject) {

        String accountsURL = null;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> parameters = new HashMap<>();

        // Other regions are not handled here and count as success.
        if (!"UK".equalsIgnoreCase(consentData.getRegion())) {
            return true;
        }

        // Types other than payments and accounts leave the URL null, which gives a false result at
        // the end of the method.
        if (consentData.getType().equalsIgnoreCase(PAYMENTS)) {
            accountsURL = UKSpecConfigParser.getInstance().getPayableAccountsRetriveEndpoint();
        } else if (consentData.getType().equalsIgnoreCase(ACCOUNTS)) {
            accountsURL = UKSpecConfigParser.getInstance().getSharableAccountsRetriveEndpoint();
        }

        if (accountsURL != null) {
            parameters.put(USER_ID_KEY_NAME, consentData.getUserId());
            parameters.put(CONSENT_ID_KEY_NAME, consentData.getConsentId());

            String accountData = DataRetreivalUtil.getAccountsFromEndpoint(accountsURL, parameters, headers);

            // Without the user's accounts there is nothing to show.
            if (accountData == null) {
                log.error("Unable to load accounts data for the consent");
                return false;
            }

            Map<String, Object> transactionData = (HashMap<String, Object>) jsonObject.get("transactionData");

            if (transactionData != null) {
                // A valid or invalid debtor account returns at once, so the accounts array is not
                // added in that case. A null value under the key falls through to the parsing
                // below.
                if (transactionData.containsKey("debtor_account")) {
                    String debtorAccount = (String) transactionData.get("debtor_account");

                    if (debtorAccount != null) {
                        if (validateDebtorAccount(debtorAccount, accountData)) {
                            jsonObject.put("debtor_account", debtorAccount);
                            return true;
                        } else {
                            log.error("Invalid debtor account in consent");
                            return false;
                        }
                    }
                } else if (transactionData.containsKey("MultiAuthType")
                        && transactionData.get("MultiAuthType").equals("Any")) {
                    Map<String, Object> authData = MultipleAuthorizationUtil.
                            getMultipleAuthorizationSession(consentData.getConsentId(), consentData.getUserId());
                    if (authData.containsKey("SelectedAccount")) {
                        jsonObject.put("selected_account", authData.get("SelectedAccount"));
                    }
                } else if (transactionData.containsKey("reauthSelectedAccount")) {
                    ArrayList accountsList = (ArrayList<String>) transactionData.get("reauthSelectedAccount");

                    // Only a non-empty reauthorisation list triggers the display-name lookup, and
                    // a failed parse there stops the whole call with false.
                    if (accountsList != null && !accountsList.isEmpty()) {

                        JSONArray reauthSelectedAccounts = new JSONArray();
                        reauthSelectedAccounts.addAll(accountsList);

                        if(!setReAuthDisplayNames(accountData, reauthSelectedAccounts, jsonObject)) {
                            return false;
                        }
                    }
                }
            }

            JSONParser parser = new JSONParser();

            try {
                JSONObject jsonAccountData = (JSONObject) parser.parse(accountData);
                // Only the data member of the response is kept; a response without it stores null
                // and still returns true.
                jsonObject.put(ACCOUNTS, jsonAccountData.get("data"));

                return true;
            } catch (ParseException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while parsing account JSON");
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Decides whether the debtor account named in the consent may be used. When the configuration
     * demands validation, or the payable list is empty, the account_id values are searched for an
     * exact match; otherwise any debtor account is accepted. With validation on and data
     * [{account_id: 123}], debtor 123 gives true and debtor 456 gives false. An empty list gives
     * false whatever the setting.
     */
    private boolean validateDebtorAccount(String debtorAccount, String payableAccounts) {
        JSONParser parser = new JSONParser();
        JSONObject payableAccountsJson;

        try {
            payableAccountsJson = (JSONObject) parser.parse(payableAccounts);
        } catch (ParseException e) {
            if (log.isDebugEnabled()) {
                log.debug("Error while parsing account JSON for debtor account validation");
            }
            return false;
        }

        JSONArray payableAccountsArray = (JSONArray) payableAccountsJson.get("data");
        Iterator payableAccountIterator = payableAccountsArray.iterator();
        boolean hasPermission = false;
        boolean checkDebtorAccIdentification = UKSpecConfigParser.getInstance().
                getDebtorAccountValidationRequired();

        // Search the payable accounts when validation is required or when there are no payable accounts
        if (checkDebtorAccIdentification || !payableAccountIterator.hasNext()) {
            while (payableAccountIterator.hasNext()) {
                JSONObject account = (JSONObject) payableAccountIterator.next();
                Object accountId = account.get("account_id");

                if (accountId.equals(debtorAccount)) {
                    hasPermission = true;
                    break;
                }
            }
        } else {
            hasPermission = true;
        }

        if (!hasPermission) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid debtor account");
            }
            return false;
        }

        return true;
    }

    /**
     * Collects the display_name of each sharable account whose account_id equals a selected ID,
     * keeping the order of the selection, and stores the list under reAuthSelectedDisplayNames. A
     * selected ID with no match adds nothing, and an ID listed twice adds its name twice. If the
     * data fails to parse, an isError message is stored and false is returned.
     */
    private boolean setReAuthDisplayNames(String accountsData, JSONArray reauthSelectedAccounts, JSONObject jsonObject) {
        JSONParser parser = new JSONParser();
        JSONObject sharableAccountsJson;

        // Parse account data json string into a JSONObject
        try {
            sharableAccountsJson = (JSONObject) parser.parse(accountsData);
        } catch (ParseException e) {
            log.error("Error while parsing account JSON for debtor account retrieval", e);
            jsonObject.put("isError", "Error while parsing account JSON for debtor account retrieval");
            return false;
        }

        JSONArray sharableAccountsArray = (JSONArray) sharableAccountsJson.get("data");
        ArrayList<String> account_display_names = new ArrayList<>();

        // Iterate through sharable accounts array and selected accounts array
        // and select objects containing the matching account ids
        for (Object selectedAccount : reauthSelectedAccounts) {
            for (Object accountObject : sharableAccountsArray) {
                String jsonSelectedAccountObject = (String) selectedAccount;
                JSONObject jsonAccountObject = (JSONObject) accountObject;

                if (jsonAccountObject.get("account_id").equals(jsonSelectedAccountObject)) {
                    account_display_names.add((String) jsonAccountObject.get("display_name"));
                }
            }
        }

        // Add the display names of the selected accounts to the jsonObject
        jsonObject.put("reAuthSelectedDisplayNames", account_display_names);
        return true;
    }
}
