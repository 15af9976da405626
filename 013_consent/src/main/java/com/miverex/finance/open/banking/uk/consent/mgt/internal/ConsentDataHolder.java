package com.miverex.finance.open.banking.uk.consent.mgt.internal;

import com.miverex.finance.open.banking.uk.consent.mgt.data.ConsentDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.service.ConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentFileValidator;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.RequestValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.identity.oauth2.OAuth2TokenValidationService;
import org.wso2.carbon.user.core.service.RealmService;

/**
 * Dataholder class.
 */
public class ConsentDataHolder {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static ConsentDataHolder instance = new ConsentDataHolder();
    private RealmService realmService;
    /**
     * The three maps are keyed by consent type or category. Setting a key again replaces the
     * earlier entry, and getters return null for a type that was never set.
     */
    private Map<String, ConsentMgtService> consentMgtServices = new HashMap<>();
    private Map<String, RequestValidator> requestValidators = new HashMap<>();
    private Map<String, ConsentDAO> consentDAOImpls = new HashMap<>();
    /**
     * Stays null until setQueryProperties runs, so getQuery before that throws
     * NullPointerException.
     */
    private Map<String, String> consentQueryProperties = null;
    /**
     * Static, so it is shared independently of the holder instance. Component bind and unbind
     * callbacks fill and drain it.
     */
    private static List<PaymentFileValidator> paymentFileValidators = new ArrayList<>();

    private ConsentDataHolder() {

    }

    /**
     * Get consent data holder instance.
     *
     * @return ConsentDataHolder instance
     */
    public static ConsentDataHolder getInstance() {

        return instance;
    }

    /**
     * Get consent mgt service.
     *
     * @param type Consent Type
     * @return ConsentMgtService
     */
    public ConsentMgtService getConsentMgtService(String type) {

        return consentMgtServices.get(type);
    }

    /**
     * Set consent mgt service.
     *
     * @param category   Consent Type
     * @param consentMgt ConsentMgtService
     */
    public void setConsentMgtService(String category, ConsentMgtService consentMgt) {

        consentMgtServices.put(category, consentMgt);
    }

    /**
     * Get consent DAO.
     *
     * @return ConsentDAO
     */
    public ConsentDAO getConsentDAO(String type) {

        return consentDAOImpls.get(type);
    }

    /**
     * Set consent DAO.
     */
    public void setConsentDAOImpls(String category, ConsentDAO consentDao) {

        consentDAOImpls.put(category, consentDao);
    }

    /**
     * Get request validator.
     *
     * @param requestType Request Type
     * @return RequestValidator
     */
    public RequestValidator getRequestValidator(String requestType) {

        return requestValidators.get(requestType);
    }

    /**
     * Set request validator.
     */
    public void setRequestValidators(String requestType, RequestValidator requestValidator) {

        requestValidators.put(requestType, requestValidator);
    }

    /**
     * Get sql queries
     *
     * @param queryKey Query key
     * @return Query
     */
    public String getQuery(String queryKey) {

        // Returns null for a key that is not in the loaded properties.
        return consentQueryProperties.get(queryKey);
    }

    /**
     * Set sql queries
     */
    public void setQueryProperties(Properties queryProperties) {

        // The properties are copied and then wrapped read-only, so later changes to the passed
        // Properties are not seen. The raw cast assumes every value is a String; any other value
        // only fails when read back through getQuery.
        consentQueryProperties = Collections.unmodifiableMap(new HashMap<String, String>((Map) queryProperties));
    }

    /**
     * Get Realm's service.
     *
     * @return RealmService
     */
    public RealmService getRealmService() {

        // Unbinding sets this to null, so callers get an exception here rather than a null
        // service.
        if (realmService != null) {
            return this.realmService;
        } else {
            throw new RuntimeException("Realm Service is not available. Component did not start correctly.");
        }
    }

    /**
     * Set Realm's realmService.
     *
     * @param realmService Realm Service
     */
    void setRealmService(RealmService realmService) {

        this.realmService = realmService;
    }

    /**
     * Get OAuth2TokenValidationService.
     *
     * @return OAuth2TokenValidationService looked up from the carbon context
     */
    public OAuth2TokenValidationService getOAuth2ValidationService() {

        // Looked up from the thread-local carbon context on every call, because the setter below
        // stores nothing.
        return (OAuth2TokenValidationService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                .getOSGiService(OAuth2TokenValidationService.class);
    }

    /**
     * Set OAuth2TokenValidationService. Nothing is stored; the service is looked up from the carbon context.
     *
     * @param oAuth2ValidationService OAuth2 token validation service
     */
    void setOAuth2ValidationService(OAuth2TokenValidationService oAuth2ValidationService) {

    }
    /**
     * Appends without checking, so the same validator bound twice appears twice.
     */
    public static void addPaymentFileValidators(PaymentFileValidator paymentFileValidators) {

        ConsentDataHolder.paymentFileValidators.add(paymentFileValidators);
    }

    public static List<PaymentFileValidator> getPaymentFileValidators() {

        // Returns the live list, not a copy. The component's unbind removes validators through
        // this reference.
        return paymentFileValidators;
    }
}
