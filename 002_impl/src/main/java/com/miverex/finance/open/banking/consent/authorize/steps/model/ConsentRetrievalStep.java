package com.miverex.finance.open.banking.consent.authorize.steps.model;

import org.json.simple.JSONObject;

/**
 * A step the consent page runs before it is shown. The steps run in order until one returns
 * false; the page is then rendered from the JSON they filled.
 */
public interface ConsentRetrievalStep {

    /**
     * Adds this step's data for the page.
     *
     * @param consentData the request's consent data
     * @param jsonObject  the data the page is rendered from
     * @return false to stop the steps
     */
    boolean execute(ConsentData consentData, JSONObject jsonObject);
}
