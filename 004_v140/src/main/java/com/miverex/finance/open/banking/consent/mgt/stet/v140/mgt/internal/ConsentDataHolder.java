/*
 * Holds the consent management bundle's shared state in one instance created when the class loads.
 * It keeps consent service and DAO implementations keyed by a category string, a read-only map of
 * query strings, and the realm service. ConsentMgtServiceComponent binds the realm service through
 * the package-private setter. Callers reach everything through getInstance(), and a lookup with an
 * unregistered key returns null.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.internal;

import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.ConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.ConsentMgtService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.identity.oauth2.OAuth2TokenValidationService;
import org.wso2.carbon.user.core.service.RealmService;

/**
 *  The data holder for the consent management bundle.
 *  This class contains methods to get/set consent related objects,
 *  payments service methods and OAuth related methods.
 */
public class ConsentDataHolder {

    /**
     * Created eagerly in the static initializer, so getInstance never returns null and needs no
     * lazy-init check.
     */
    private static ConsentDataHolder instance = new ConsentDataHolder();

    /**
     * The getter names its key "type" and the setter names it "category", but both use this same
     * map; putting an existing key replaces the earlier service.
     */
    private Map<String, ConsentMgtService> consentMgtServices = new HashMap<>();
    private Map<String, ConsentDAO> consentDAOImpls = new HashMap<>();

    /**
     * Stays null until setQueryProperties runs; getQuery before that throws NullPointerException.
     */
    private Map<String, String> consentQueryProperties = null;

    private RealmService realmService;

    private ConsentDataHolder() {

    }

    /**
     * Returns {@link ConsentDataHolder} instance
     *
     * @return {@link ConsentDataHolder} instance
     */
    public static ConsentDataHolder getInstance() {

        return instance;
    }

    public ConsentMgtService getConsentMgtService(String type) {

        return consentMgtServices.get(type);
    }

    public void setConsentMgtService(String category, ConsentMgtService consentMgtService) {

        consentMgtServices.put(category, consentMgtService);
    }

    public ConsentDAO getConsentDAO(String type) {

        return consentDAOImpls.get(type);
    }

    public void setConsentDAOImpls(String category, ConsentDAO consentDAO) {

        consentDAOImpls.put(category, consentDAO);
    }

    public String getQuery(String queryKey) {

        return consentQueryProperties.get(queryKey);
    }

    public void setQueryProperties(Properties properties) {

        // Copies the entries present at call time into a new map and wraps it read-only, so later
        // edits to the Properties object are not seen and callers cannot alter queries.
        consentQueryProperties = Collections.unmodifiableMap(new HashMap<>((Map) properties));
    }

    public RealmService getRealmService() {

        // A null here means no realm service is bound, either before binding or after
        // unsetRealmService cleared it, so this fails fast instead of returning null.
        if (realmService == null) {
            throw new RuntimeException("Realm Service is not available. Component did not start correctly.");
        }
        return realmService;
    }

    void setRealmService(RealmService realmService) {

        this.realmService = realmService;
    }

    public OAuth2TokenValidationService getOAuth2ValidationService() {

        // Resolved from the thread-local Carbon context on each call, not read from a field of
        // this holder.
        return (OAuth2TokenValidationService) PrivilegedCarbonContext.getThreadLocalCarbonContext()
                .getOSGiService(OAuth2TokenValidationService.class);
    }

    void setOAuth2ValidationService(OAuth2TokenValidationService oAuth2ValidationService) {

    }
}
