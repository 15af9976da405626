/*
 * Chooses and caches one account handler for the deployed specification, and defines the one
 * operation every handler implements: filling a JSON object with account data for a consent.
 * Callers get the handler through the static lookup and then call addAccountInfo, whose boolean
 * result reports success.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.accounts;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;

import org.json.simple.JSONObject;

/**
 * Initial implementation of account handling.
 */
public abstract class AccountsHandler {

    /**
     * Cached handler shared by all callers, set by the first lookup that matches a specification.
     */
    private static volatile AccountsHandler accountsHandler = null;

    /**
     * This method gets the implementation for account handling depending on the specification.
     */
    public static AccountsHandler getAccountsHandler() {

        if (accountsHandler == null) {
            // Berlin, STET and AU are read from the common config, while UK is read from the UK
            // config, and the first match wins. If nothing matches, the field stays null and null
            // is returned, so the next call runs the checks again.
            if ("Berlin".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
                accountsHandler = new BerlinAccountsHandler();
            } else if ("UK".equalsIgnoreCase(UKSpecConfigParser.getInstance().getDeployedSpecification())) {
                accountsHandler = new UKAccountsHandler();
            } else if ("STET".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
                accountsHandler = new STETAccountsHandler();
            } else if ("AU".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())){
                accountsHandler = new AUAccountsHandler();
            }
            return accountsHandler;
        }
        return accountsHandler;
    }

    public abstract boolean addAccountInfo(ConsentData consentData, JSONObject jsonObject);

}
