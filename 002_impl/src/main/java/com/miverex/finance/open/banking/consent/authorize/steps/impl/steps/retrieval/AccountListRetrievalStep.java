/*
 * Adds account details to the retrieval response through the shared AccountsHandler for every
 * consent type except default, consentmgt and fundsconfirmations, which return true with no
 * change.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.steps.retrieval;

import com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.accounts.AccountsHandler;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentRetrievalStep;

import org.json.simple.JSONObject;

public class AccountListRetrievalStep implements ConsentRetrievalStep {

    @Override
    public boolean execute(ConsentData consentData, JSONObject jsonObject) {
        // The type matches are exact and case-sensitive, so "Default" still goes to the accounts
        // handler, and so does a null type.
        if (!"default".equals(consentData.getType()) && !"consentmgt".equals(consentData.getType())
                && !"fundsconfirmations".equals(consentData.getType())) {
            AccountsHandler accountsHandler = AccountsHandler.getAccountsHandler();
            return accountsHandler.addAccountInfo(consentData, jsonObject);
        }
        return true;
    }
}
