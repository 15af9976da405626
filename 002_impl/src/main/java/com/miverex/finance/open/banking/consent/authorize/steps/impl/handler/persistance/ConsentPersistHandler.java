/*
 * Picks one specification-specific persistence handler from the deployed specification and
 * dispatches a consent decision to its accounts, payments or funds-confirmation method according
 * to the consent type. The handler and the specification name are each computed lazily on first
 * use and cached in static volatile fields, so later configuration changes are not picked up once
 * a value is set. Subclasses implement the three abstract methods, each returning whether the
 * decision was persisted.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.persistance;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.TransactionTypeEnum;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;

import java.util.Locale;
import java.util.Map;

public abstract class ConsentPersistHandler {

    /**
     * Set on the first call that finds a matching specification; while it is still null, each call
     * repeats the lookup.
     */
    private static volatile ConsentPersistHandler consentAuthorizeHandler = null;

    private static volatile String deployedSpec = null;

    /**
     * Returns implementation of {@link ConsentPersistHandler} based on the deployed specification.
     * @return instance of by deployed specification classes. if nothing found will return null
     */
    private static ConsentPersistHandler getConsentAuthorizeHandler () {
        if (consentAuthorizeHandler == null) {
            // Berlin, UK and STET are read from CommonConfigParser and AU from UKSpecConfigParser,
            // all compared case-insensitively; the first match wins.
            if ("Berlin".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
                consentAuthorizeHandler = new BerlinConsentPersistHandler();
            } else if ("UK".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
                consentAuthorizeHandler = new UKConsentPersistHandler();
            } else if ("STET".equalsIgnoreCase(CommonConfigParser.getInstance()
                    .getDeployedSpecification())) {
                consentAuthorizeHandler = new STETConsentPersistHandler();
            } else if ("AU".equalsIgnoreCase(UKSpecConfigParser.getInstance()
                    .getDeployedSpecification())) {
                consentAuthorizeHandler = new AUConsentPersistHandler();
            }
            return consentAuthorizeHandler;
        } else {
            return consentAuthorizeHandler;
        }
    }

    /**
     * Method to return deployed specification.
     * @return currently deployed specification
     */
    public static String getDeployedSpec() {
        // Unlike the handler lookup, UK is read from UKSpecConfigParser, and the UK and STET
        // comparisons are case-sensitive. When nothing matches, null is returned and the check
        // runs again on the next call.
        if(deployedSpec == null) {
            if ("Berlin".equalsIgnoreCase(CommonConfigParser.getInstance().getDeployedSpecification())) {
                deployedSpec = "Berlin";
            } else if ("UK".equals(UKSpecConfigParser.getInstance().getDeployedSpecification())) {
                deployedSpec = "UK";
            } else if ("STET".equals(CommonConfigParser.getInstance().getDeployedSpecification())) {
                deployedSpec = "STET";
            }
            return deployedSpec;
        } else {
            return deployedSpec;
        }
    }

    /**
     * Method to invoke persist action based on the consent type.
     * @param consentPersistData    The consent approve request received
     * @return  If the persist operation success return true.
     */
    public static boolean persistConsent(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        ConsentPersistHandler consentAuthorizeHandler = ConsentPersistHandler.getConsentAuthorizeHandler();
        boolean success = false;
        String type = consentPersistData.getType();
        // Upper-casing with Locale.ENGLISH maps "accounts" to ACCOUNTS regardless of the JVM's
        // default locale. A type that names no enum constant makes valueOf throw
        // IllegalArgumentException, and a null type throws NullPointerException.
        TransactionTypeEnum transactionTypeEnum = TransactionTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
        // An enum constant without a case here leaves success false.
        switch (transactionTypeEnum) {
            case ACCOUNTS:
                success = consentAuthorizeHandler.accountsPersist(consentPersistData, metadata);
                break;
            case PAYMENTS:
                success = consentAuthorizeHandler.paymentsPersist(consentPersistData, metadata);
                break;
            case FUNDSCONFIRMATIONS:
                success = consentAuthorizeHandler.fundsConformationPersist(consentPersistData, metadata);
                break;
        }
        return success;
    }

    /**
     * Each implementation receives the persist data and the request metadata map, which it may
     * read and write, and returns true only when the decision was stored.
     */
    public abstract boolean paymentsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata);

    public abstract boolean accountsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata);

    public abstract boolean fundsConformationPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata);
}
