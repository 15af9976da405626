package com.miverex.finance.open.banking.consent.authorize.steps.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The consent page's request data, which the retrieval steps read and add to.
 */
public class ConsentData {

    private final String userId;
    private final String clientId;
    private final String scopeString;
    private final String application;
    private final String region;
    private final String requestObject;
    private String type;
    private String consentId;
    private final Map<String, Object> dataMap = new HashMap<>();

    /**
     * @param userId        the logged-in user
     * @param clientId      the OAuth client id
     * @param scopeString   the requested scopes, space separated
     * @param application   the service provider name
     * @param region        the deployed specification
     * @param requestObject the signed request object, or null
     */
    public ConsentData(String userId, String clientId, String scopeString, String application, String region,
                       String requestObject) {
        this.userId = userId;
        this.clientId = clientId;
        this.scopeString = scopeString;
        this.application = application;
        this.region = region;
        this.requestObject = requestObject;
    }

    public String getUserId() {
        return userId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getScopeString() {
        return scopeString;
    }

    public String getApplication() {
        return application;
    }

    public String getRegion() {
        return region;
    }

    public String getRequestObject() {
        return requestObject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    /**
     * @return the live data map the page is filled from
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void addData(String key, Object value) {
        dataMap.put(key, value);
    }

    public void addAllData(Map<String, Object> data) {
        dataMap.putAll(data);
    }
}
