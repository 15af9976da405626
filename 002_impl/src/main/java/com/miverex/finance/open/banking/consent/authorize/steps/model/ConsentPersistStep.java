package com.miverex.finance.open.banking.consent.authorize.steps.model;

import java.util.Map;

/**
 * A step the consent page runs on the user's decision. The steps run in order until one returns
 * false.
 */
public interface ConsentPersistStep {

    /**
     * Stores this step's part of the decision.
     *
     * @param consentPersistData the decision and the consent it is about
     * @param metadata           the values the page's form sent; steps may add to it
     * @return false to stop the steps
     */
    boolean execute(ConsentPersistData consentPersistData, Map<String, Object> metadata);
}
