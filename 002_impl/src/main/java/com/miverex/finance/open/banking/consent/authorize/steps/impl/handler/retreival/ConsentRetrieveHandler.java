package com.miverex.finance.open.banking.consent.authorize.steps.impl.handler.retreival;

import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ApplicationDataUtil;
import com.miverex.finance.open.banking.consent.authorize.steps.impl.util.TransactionTypeEnum;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an Abstract class used for preparing the consent data shown to the user.
 */
public abstract class ConsentRetrieveHandler {

    private static Logger log = LoggerFactory.getLogger(ConsentRetrieveHandler.class);
    /**
     * Created on the first call and reused afterwards; volatile so a handler assigned on one
     * thread is visible to others.
     */
    private static volatile ConsentRetrieveHandler consentAuthorizeHandler = null;
    private static String MULTI_SCOPE_ERROR = "Multiple type scopes available";


    /**
     * Is used to get the ConsentAuthorizeHandler matching the deployed specification
     *
     * @return ConsentAuthorizeHandler the appropriate implemented consentAuthorizeHandler
     */
    public static ConsentRetrieveHandler getConsentAuthorizeHandler() {

        if (consentAuthorizeHandler == null) {
            // The first matching specification wins. UK is read from the UK spec config and the
            // rest from the common config. If nothing matches, null is returned and the lookup
            // runs again on the next call.
            if ("Berlin".equalsIgnoreCase(CommonConfigParser
                    .getInstance().getDeployedSpecification())) {
                consentAuthorizeHandler = new BerlinConsentRetrieveHandler();
            } else if ("UK".equalsIgnoreCase(UKSpecConfigParser
                    .getInstance().getDeployedSpecification())) {
                consentAuthorizeHandler = new UKConsentRetrieveHandler();
            } else if ("STET".equalsIgnoreCase(CommonConfigParser
                    .getInstance().getDeployedSpecification())) {
                consentAuthorizeHandler = new STETConsentRetrieveHandler();
            } else if ("AU".equalsIgnoreCase(CommonConfigParser
                    .getInstance().getDeployedSpecification())) {
                consentAuthorizeHandler = new AUConsentRetrieveHandler();
            }
            return consentAuthorizeHandler;
        }
        return consentAuthorizeHandler;
    }

    /**
     * Used to set the application data to the consent dataMap object
     *
     * @param consentData from the dataset
     * @return boolean value if the set passed
     *          False - If retrieving the application attributes fails
     *          True - If all goes well
     */
    public static boolean setApplicationNames(ConsentData consentData) {
        String clientId = consentData.getClientId();
        ApplicationDataUtil applicationDataUtil = new ApplicationDataUtil();

        // Starts empty so that a failed or empty lookup falls back to the service provider name
        // from consentData.
        Optional<String> apimApplicationName = Optional.empty();
        try {
            apimApplicationName = applicationDataUtil.getApplicationDisplayName(clientId);
        } catch (OpenBankingException e) {
            log.error(String.format("Unable to retrieve readable application name from clientId %s, " +
                    "defaulting to service provider name", clientId));
        }
        String appReadableName = apimApplicationName.orElse(consentData.getApplication());

        if ("UK".equalsIgnoreCase(consentData.getRegion())) {
            try {
                Map<String, String> applicationAttributes = applicationDataUtil.getApplicationAttributesMap(clientId);

                // The org_name default is taken before app_name overwrites appReadableName. For
                // example, with no org_name, app_name "Pay" and readable name "Shop", the result
                // is "Pay by Shop".
                Optional<String> organizationName = Optional.ofNullable(applicationAttributes
                        .getOrDefault("org_name", appReadableName));
                appReadableName = applicationAttributes.getOrDefault("app_name", appReadableName);
                if (organizationName.isPresent()) {
                    appReadableName = String.format("%s by %s", appReadableName, organizationName.get());
                }
                Optional<String> applicationOnBehalfOf = Optional.ofNullable(applicationAttributes
                        .get("software_on_behalf_of_org"));
                // Added only when the attribute exists; the key is read elsewhere under exactly
                // this spelling.
                applicationOnBehalfOf.ifPresent(s -> consentData.addData("applicatioOnBehalfOf", s));
            } catch (OpenBankingException e) {
                log.error("Exception occurred while getting application data", e);
                // On failure the error message goes under "isError" and "application" is never
                // set.
                consentData.getDataMap().put("isError", e.getMessage());
                return false;
            }
        }
        consentData.addData("application", appReadableName);
        return true;
    }

    /**
     * Used to set the transaction type to the consent dataMap object
     *
     * @param consentData receives consent data object
     * @return boolean value if the set passed
     *          False - If scopes of multiple types are requested
     *          True - If all goes well
     */
    public static boolean setTransactionType(ConsentData consentData) {
        // A type that is already set is kept as is; the scopes are read only when no type exists.
        if (consentData.getType() == null) {

            String type = null;
            // get the transaction type from the scope set.
            String[] scopeArray = null;
            // A null scope string leaves the type unset and still returns true.
            if (consentData.getScopeString() != null) {
                scopeArray = consentData.getScopeString().split(" ");
            }
            if (scopeArray != null && scopeArray.length > 0) {
                // AU overrides "default" without a conflict check. Each later category fails if a
                // type is already set. For example, UK scopes "openid accounts payments" return
                // false, and so do "api_store accounts".
                if (Arrays.asList(scopeArray).contains("api_store")) {
                    type = "default";
                }
                if ("AU".equalsIgnoreCase(consentData.getRegion())) {
                    type = "accounts";
                }
                if ("UK".equalsIgnoreCase(consentData.getRegion()) &&
                        Arrays.asList(scopeArray).contains("accounts")) {
                    if (StringUtils.isNotEmpty(type)) {
                        log.error(MULTI_SCOPE_ERROR);
                        return false;
                    }
                    type = "accounts";
                }
                if ("UK".equalsIgnoreCase(consentData.getRegion()) &&
                        Arrays.asList(scopeArray).contains("payments")) {
                    if (StringUtils.isNotEmpty(type)) {
                        log.error(MULTI_SCOPE_ERROR);
                        return false;
                    }
                    type = "payments";
                }
                if ("UK".equalsIgnoreCase(consentData.getRegion()) &&
                        Arrays.asList(scopeArray).contains("fundsconfirmations")) {
                    if (StringUtils.isNotEmpty(type)) {
                        log.error(MULTI_SCOPE_ERROR);
                        return false;
                    }
                    type = "fundsconfirmations";
                }
                // Berlin and STET match substrings of the whole lowercased scope string, unlike
                // the exact token match used for UK. For example, "openid AIS:123" counts as
                // accounts.
                if ("Berlin".equalsIgnoreCase(consentData.getRegion())
                        && consentData.getScopeString().toLowerCase(Locale.ENGLISH)
                                .contains("ais")) {
                    if (StringUtils.isNotEmpty(type)) {
                        log.error(MULTI_SCOPE_ERROR);
                        return false;
                    }
                    type = "accounts";
                }
                if ("Berlin".equalsIgnoreCase(consentData.getRegion())
                        && consentData.getScopeString().toLowerCase(Locale.ENGLISH)
                                .contains("pis")) {
                    if (StringUtils.isNotEmpty(type)) {
                        log.error(MULTI_SCOPE_ERROR);
                        return false;
                    }
                    type = "payments";
                }
                if ("STET".equalsIgnoreCase(consentData.getRegion())
                        && consentData.getScopeString().toLowerCase(Locale.ENGLISH).contains("pis")) {
                    if (StringUtils.isNotEmpty(type)) {
                        log.error(MULTI_SCOPE_ERROR);
                        return false;
                    }
                    type = "payments";
                }
                // Any earlier type conflicts here, so an AU request that includes consentmgt
                // always returns false.
                if (Arrays.asList(scopeArray).contains("consentmgt")) {
                    if (StringUtils.isNotEmpty(type)) {
                        log.error(MULTI_SCOPE_ERROR);
                        return false;
                    }
                    type = "consentmgt";
                }
                // Can be null when no scope matched.
                consentData.setType(type);
            }
        }
        return true;
    }

    /**
     * Used to get the data set and add the data set to the consent dataMap object
     *
     * @param consentData from the dataSet
     * @return boolean value if the set passed
     *          False - If the data set reports an error
     *          True - If all goes well
     */
    public static boolean getConsentDataSet(ConsentData consentData) {
        ConsentRetrieveHandler consentAuthorizeHandler = getConsentAuthorizeHandler();
        Map<String, Object> data;

        // Type must be non-null and name a TransactionTypeEnum constant, otherwise valueOf throws.
        // Other types return true without fetching data.
        switch (TransactionTypeEnum.valueOf(consentData.getType().toUpperCase(Locale.ENGLISH))) {
            case ACCOUNTS:
                data = consentAuthorizeHandler.getAccountDataSet(consentData);
                break;
            case PAYMENTS:
                data = consentAuthorizeHandler.getPaymentDataSet(consentData);
                break;
            case FUNDSCONFIRMATIONS:
                data = consentAuthorizeHandler.getFundsConfirmationDataSet(consentData);
                break;
            default:
                return true;
        }
        // The consent id is copied even when the data set reports an error.
        if (data.containsKey("consent_id")) {
            consentData.setConsentId((String) data.get("consent_id"));
        }
        // Any "isError" value other than "false" counts as an error. On error the map is merged
        // flat into the data map; otherwise it is nested under "transactionData".
        if (data.containsKey("isError") && !"false".equalsIgnoreCase((String) data.get("isError"))) {
            consentData.addAllData(data);
            return false;
        } else {
            consentData.addData("transactionData", data);
        }
        return true;
    }

    /**
     * Used to set up the account data in a map
     *
     * @param consentData consent data
     * @return dataSet
     */
    public abstract Map<String, Object> getAccountDataSet(ConsentData consentData);

    /**
     * Used to set up the payment data in a map
     *
     * @param consentData consent data
     * @return dataSet
     */
    public abstract Map<String, Object> getPaymentDataSet(ConsentData consentData);

    /**
     * Used to set up the funds confirmation data in a map
     *
     * @param consentData consent data
     * @return dataSet
     */
    public abstract Map<String, Object> getFundsConfirmationDataSet(ConsentData consentData);
}
