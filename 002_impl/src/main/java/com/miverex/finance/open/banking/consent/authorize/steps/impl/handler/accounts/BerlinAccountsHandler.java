/*
 * Fills the consent JSON for Berlin account consents with permission groups and account numbers.
 * addAccountInfo reads the requested Permission from transactionData. For the default permission
 * it builds groups from the Accounts, Balances and Transactions lists in the request. For any
 * other permission it maps the value to a fixed permission list and pairs it with every IBAN the
 * bank endpoint returns for the user. Both paths query the endpoint through
 * getAccountsFromEndpoint and write their result under the accounts key.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.accounts;

import com.miverex.finance.open.banking.common.config.berlin.BerlinSpecConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.DataRetreivalUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PermissionEnum;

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
 * Initial implementation of account permission and consent_data handling for Berlin specification.
 */
public class BerlinAccountsHandler extends AccountsHandler {

    private static final Log log = LogFactory.getLog(BerlinAccountsHandler.class);

    public static final String URL_SLASH = "/";

    private static final String ACCOUNTS = "accounts";
    private static final String PERMISSIONS = "permissions";
    private static final String ACCOUNT_NUMBERS = "accountNumbers";
    private static final String ACCOUNT_TYPE = "accountType";

    /**
     * Display labels placed in the permissions arrays; every group written by this class includes
     * the accounts label.
     */
    private static final String ACCOUNTS_PERMISSION = "Read Account Information";
    private static final String BALANCES_PERMISSION = "Read Account Balance Information";
    private static final String TRANSACTIONS_PERMISSION = "Read Account Transaction Information";

    /**
     * Add relevant permission values to consent data based on the consent request received from the client.
     *
     * @param consentData - Consent data
     * @param jsonObject  - JSON object to populate
     */
    @Override
    public boolean addAccountInfo(ConsentData consentData, JSONObject jsonObject) {

        // Consents for other regions or types pass with true, so only Berlin account consents can
        // fail in this handler.
        if (("Berlin".equalsIgnoreCase(consentData.getRegion()))
                && consentData.getType().equalsIgnoreCase(ACCOUNTS)) {

            if (jsonObject.get("transactionData") == null) {
                return false;
            }

            Map<String, Object> transactionData = (HashMap<String, Object>) jsonObject.get("transactionData");

            if (transactionData != null) {
                String permission = (String) transactionData.get("Permission");

                if (permission != null) {
                    // The default permission is compared ignoring case, but the permissions below
                    // must match exactly.
                    if (PermissionEnum.DEFAULT.toString().equalsIgnoreCase(permission)) {
                        JSONArray accountsArray = getAccountsFromPayload(transactionData, consentData.getUserId());
                        // Null means one of three things: the endpoint gave no data, its reply
                        // failed to parse, or the request named an account the bank does not
                        // offer. In each case the consent is rejected.
                        if (accountsArray == null) {
                            return false;
                        }
                        jsonObject.put(ACCOUNTS, accountsArray);
                        return true;
                    }

                    // An unrecognised permission leaves this array empty, but the group is still
                    // written and true is returned.
                    JSONArray permissionArray = new JSONArray();

                    if (PermissionEnum.ALL_PSD2.toString().equals(permission)) {
                        permissionArray.add(ACCOUNTS_PERMISSION);
                        permissionArray.add(BALANCES_PERMISSION);
                        permissionArray.add(TRANSACTIONS_PERMISSION);
                    } else if (PermissionEnum.AVAILABLE_ACCOUNTS.toString().equals(permission)) {
                        permissionArray.add(ACCOUNTS_PERMISSION);
                    } else if (PermissionEnum.AVAILABLE_ACCOUNTS_WITH_BALANCES.toString().equals(permission)) {
                        permissionArray.add(ACCOUNTS_PERMISSION);
                        permissionArray.add(BALANCES_PERMISSION);
                    }

                    JSONObject object = new JSONObject();
                    // This is null if the endpoint gives nothing or its reply fails to parse, and
                    // it is stored as it is.
                    JSONArray accountArray = getAccountsFromEndpoint(consentData.getUserId());

                    object.put(ACCOUNT_NUMBERS, accountArray);
                    object.put(PERMISSIONS, permissionArray);
                    // The single group is marked static_default and holds all bank-offered
                    // accounts.
                    object.put(ACCOUNT_TYPE, "static_default");

                    JSONArray objArray = new JSONArray();
                    objArray.add(object);

                    jsonObject.put(ACCOUNTS, objArray);
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the URL from the configured endpoint, a slash if the endpoint lacks one, and the user
     * ID: a base ending in accounts and user u1 give accounts/u1. It then collects the iban of
     * each entry in the reply's accounts array, in order. Returns null when no data comes back or
     * the reply is not valid JSON.
     */
    private JSONArray getAccountsFromEndpoint(String userId) {
        String accountsURL = BerlinSpecConfigParser.getInstance().getSharableAccountsRetriveEndpoint();
        if (!accountsURL.endsWith(URL_SLASH)) {
            accountsURL += URL_SLASH;
        }
        accountsURL += userId;
        String accountData = DataRetreivalUtil.getAccountsFromEndpoint(accountsURL, new HashMap<>(),
                new HashMap<>());
        if (accountData == null) {
            return null;
        }
        JSONParser parser = new JSONParser();
        JSONArray accountArray = new JSONArray();
        try {
            JSONObject accountJson = (JSONObject) parser.parse(accountData);
            JSONArray accountsArray = (JSONArray) accountJson.get(ACCOUNTS);
            Iterator iterator = accountsArray.iterator();
            while (iterator.hasNext()) {
                JSONObject account = (JSONObject) iterator.next();
                String iban = (String) account.get("iban");
                accountArray.add(iban);
            }
            return accountArray;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Builds one permission group for each list present in the request, in the order balances,
     * transactions, accounts. An empty list means the user picks from the bank's accounts, so its
     * group carries the bank-offered list and a select- type. A non-empty list fixes the accounts,
     * so its group carries that list with a static- type, and its entries are kept for the final
     * check. A missing list adds no group.
     */
    private JSONArray getAccountsFromPayload(Map<String, Object> transactionData, String userId) {
        JSONArray accountData = new JSONArray();
        JSONArray bankOfferedAccounts = getAccountsFromEndpoint(userId);

        JSONArray accounts = (JSONArray) transactionData.get("Accounts");
        JSONArray balances = (JSONArray) transactionData.get("Balances");
        JSONArray transactions = (JSONArray) transactionData.get("Transactions");

        JSONArray allAccounts = new JSONArray();

        if (balances != null && balances.isEmpty()) {
            JSONArray permissionArray = new JSONArray();
            permissionArray.add(ACCOUNTS_PERMISSION);
            permissionArray.add(BALANCES_PERMISSION);

            JSONObject object = new JSONObject();
            object.put(PERMISSIONS, permissionArray);
            object.put(ACCOUNT_NUMBERS, bankOfferedAccounts);
            object.put(ACCOUNT_TYPE, "select-balance");
            accountData.add(object);
        } else if (balances != null) {
            JSONArray permissionArray = new JSONArray();
            permissionArray.add(ACCOUNTS_PERMISSION);
            permissionArray.add(BALANCES_PERMISSION);

            JSONObject object = new JSONObject();
            object.put(PERMISSIONS, permissionArray);
            object.put(ACCOUNT_NUMBERS, balances);
            object.put(ACCOUNT_TYPE, "static-balance");
            accountData.add(object);

            allAccounts.addAll(balances);
        }

        if (transactions != null && transactions.isEmpty()) {
            JSONArray permissionArray = new JSONArray();
            permissionArray.add(ACCOUNTS_PERMISSION);
            permissionArray.add(TRANSACTIONS_PERMISSION);

            JSONObject object = new JSONObject();
            object.put(PERMISSIONS, permissionArray);
            object.put(ACCOUNT_NUMBERS, bankOfferedAccounts);
            object.put(ACCOUNT_TYPE, "select-transaction");
            accountData.add(object);
        } else if (transactions != null) {
            JSONArray permissionArray = new JSONArray();
            permissionArray.add(ACCOUNTS_PERMISSION);
            permissionArray.add(TRANSACTIONS_PERMISSION);

            JSONObject object = new JSONObject();
            object.put(PERMISSIONS, permissionArray);
            object.put(ACCOUNT_NUMBERS, transactions);
            object.put(ACCOUNT_TYPE, "static-transaction");
            accountData.add(object);

            allAccounts.addAll(transactions);
        }

        if (accounts != null && accounts.isEmpty()) {
            JSONArray permissionArray = new JSONArray();
            permissionArray.add(ACCOUNTS_PERMISSION);

            JSONObject object = new JSONObject();
            object.put(PERMISSIONS, permissionArray);
            object.put(ACCOUNT_NUMBERS, bankOfferedAccounts);
            object.put(ACCOUNT_TYPE, "select-account");
            accountData.add(object);
        } else if (accounts != null) {
            JSONArray permissionArray = new JSONArray();
            permissionArray.add(ACCOUNTS_PERMISSION);

            JSONObject object = new JSONObject();
            object.put(PERMISSIONS, permissionArray);
            object.put(ACCOUNT_NUMBERS, accounts);
            object.put(ACCOUNT_TYPE, "static-account");
            accountData.add(object);

            allAccounts.addAll(accounts);
        }

        // Every fixed account must be one the bank offers. Against bank accounts [A, B, C],
        // Balances [A] with Accounts [A, B] passes, while Accounts [D] fails and null is returned.
        // With no fixed accounts the groups are returned even when the bank list is null.
        if (allAccounts.isEmpty() || (bankOfferedAccounts != null
                && allAccounts.stream().allMatch(bankOfferedAccounts::contains))) {
            return accountData;
        } else {
            log.error("Consent accounts mismatch");
            return null;
        }
    }
}
