package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.internal;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.ConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.ConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.validator.RequestValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.identity.oauth2.OAuth2TokenValidationService;
import org.wso2.carbon.user.core.service.RealmService;

/**
 *
 * This class holds the relevant service implementation instances.
 */
public class ConsentDataHolder {

    /**
     * Created eagerly, so the component and the services share this one holder from class load.
     */
    private static ConsentDataHolder instance = new ConsentDataHolder();

    private RealmService realmService;

    /**
     * Each map holds one entry per category. Setting a category again replaces the earlier entry,
     * and an unregistered category returns null.
     */
    private Map<String, ConsentMgtService> consentMgtServices;
    private Map<String, RequestValidator> requestValidators;
    private Map<String, ConsentDAO> consentDAOImpls;
    private Map<String, String>  consentQueryProperties;

    private ConsentDataHolder() {
        consentMgtServices = new HashMap<>();
        requestValidators = new HashMap<>();
        consentDAOImpls = new HashMap<>();
        // This stays null until setQueryProperties is called. Any getQuery call before that throws
        // NullPointerException.
        consentQueryProperties = null;
    }

    /**
     * Returns a single instance of Consent Data Holder
     *
     * @return Consent Data Holder
     */
    public static ConsentDataHolder getInstance() {
        return instance;
    }

    /**
     * Returns a ConsentMgtService implementation instance for the given category.
     *
     * @param type Consent type
     * @return ConsentMgtService instance for the category
     */
    public ConsentMgtService getConsentMgtService(String type) {
        return consentMgtServices.get(type);
    }

    /**
     * Sets a ConsentMgtService implementation for the provided category.
     *
     * @param category           Consent type
     * @param consentMgtService  Consent Management Service
     */
    public void setConsentMgtService(String category, ConsentMgtService consentMgtService) {
        consentMgtServices.put(category, consentMgtService);
    }

    /**
     * Returns a ConsentDAO implementation instance for the given category.
     *
     * @param type Consent Type
     * @return ConsentDAO impl instance for the category
     */
    public ConsentDAO getConsentDAO(String type) {
        return consentDAOImpls.get(type);
    }

    /**
     * Sets a ConsentDAO implementation for the provided category.
     *
     * @param category            Consent Category
     * @param consentDAO Consent DAO implementation
     */
    public void setConsentDAOImpls(String category, ConsentDAO consentDAO) {
        consentDAOImpls.put(category, consentDAO);
    }

    /**
     * Returns a RequestValidator impl instance for the given category.
     *
     * @param type Consent type
     * @return RequestValidator impl instance for the category
     */
    public RequestValidator getRequestValidator(String type) {
        return requestValidators.get(type);
    }

    /**
     * Sets a Request Validator implementation for the provided category.
     *
     * @param category          Consent category
     * @param requestValidator  Request Validator implementation
     */
    public void setRequestValidators(String category, RequestValidator requestValidator) {
        requestValidators.put(category, requestValidator);
    }

    /**
     * Get query.
     *
     * @param queryKey query id
     * @return query
     */
    public String getQuery(String queryKey) {
        // An unknown key returns null.
        return consentQueryProperties.get(queryKey);
    }

    /**
     * Sets the query properties map.
     *
     * @param properties query properties
     */
    public void setQueryProperties(Properties properties) {

        // This takes a snapshot at call time, so later changes to the Properties object are not
        // seen. Calling it again replaces the whole map, and the map is read-only.
        consentQueryProperties = Collections.unmodifiableMap(new HashMap(properties));
    }

    /**
     * Return the reference to carbons realm service.
     *
     * @return RealmService
     */
    public RealmService getRealmService() {

        // This throws rather than returning null, so callers fail at once while the realm
        // reference is unbound. unsetRealmService sets the field to null.
        if (realmService != null) {
            return this.realmService;
        } else {
            throw new RuntimeException("Realm Service is not available. Component did not start correctly.");
        }
    }

    /**
     * Set the Carbon Realm Service.
     *
     */
    void setRealmService(RealmService realmService) {

        this.realmService = realmService;
    }

    /**
     * Provides the reference of OAuth2Service
     *
     * @return OAuth2TokenValidationService
     */
    public OAuth2TokenValidationService getOAuth2ValidationService(){

        // The service is fetched from the thread-local carbon context on every call instead of
        // being cached. It therefore reflects whatever the OSGi registry currently holds.
        return (OAuth2TokenValidationService) PrivilegedCarbonContext.getThreadLocalCarbonContext().
                getOSGiService(OAuth2TokenValidationService.class);
    }

    /**
     * Does nothing; the OAuth2Service is looked up from the carbon context when requested.
     *
     */
    void setOAuth2ValidationService(OAuth2TokenValidationService oAuth2ValidationService){

    }
}
