package com.miverex.finance.open.banking.consent.authorize.steps.model;

import java.util.Map;

/**
 * The user's decision on a consent, as the persist steps read it.
 */
public class ConsentPersistData {

    private final String consentId;
    private final String userId;
    private final String type;
    private final String region;
    private final String approval;
    private final Map<String, String> metadata;

    /**
     * @param consentId the consent decided on
     * @param userId    the logged-in user
     * @param type      the consent type the retrieval steps found
     * @param region    the deployed specification
     * @param approval  the decision, "approve" when approved
     * @param metadata  the request's values (clientId, scopes, commonAuthId, multiAuthType, ...)
     */
    public ConsentPersistData(String consentId, String userId, String type, String region, String approval,
                              Map<String, String> metadata) {
        this.consentId = consentId;
        this.userId = userId;
        this.type = type;
        this.region = region;
        this.approval = approval;
        this.metadata = metadata;
    }

    public String getConsentId() {
        return consentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getRegion() {
        return region;
    }

    public String getApproval() {
        return approval;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
