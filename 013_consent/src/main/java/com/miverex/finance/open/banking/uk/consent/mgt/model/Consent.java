/*
 * Serializable consent record with a category, subject, collection method, UUID id, validity flag
 * and JSON details object. Its timestamp is copied through the millisecond value in both
 * directions, which drops any nanoseconds finer than one millisecond. The details object is
 * transient, so Java serialization does not write it, and it is null after deserialization.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.UUID;

import org.json.JSONObject;

public class Consent implements Serializable {

    /**
     * Fixed stream version id; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1244588153923134819L;

    String category;
    Timestamp consentTimestamp;
    UUID consentID;

    String collectionMethod;
    String subject;

    transient JSONObject consentDetails;
    /**
     * Boxed, so besides true and false it can also be null when validity was never set.
     */
    Boolean isConsentValid;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Timestamp getConsentTimestamp() {
        if (consentTimestamp == null) {
            return null;
        }
        // Builds a new Timestamp from getTime, so the caller never receives the stored instance.
        return new Timestamp(this.consentTimestamp.getTime());
    }

    public void setConsentTimestamp(Timestamp consentTimestamp) {
        if (consentTimestamp != null) {
            this.consentTimestamp = new Timestamp(consentTimestamp.getTime());
        } else {
            this.consentTimestamp = null;
        }
    }

    public UUID getConsentID() {
        return consentID;
    }

    public void setConsentID(UUID consentID) {
        this.consentID = consentID;
    }

    public String getCollectionMethod() {
        return collectionMethod;
    }

    public void setCollectionMethod(String collectionMethod) {
        this.collectionMethod = collectionMethod;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public JSONObject getConsentDetails() {
        return consentDetails;
    }

    public void setConsentDetails(JSONObject consentDetails) {
        this.consentDetails = consentDetails;
    }

    public Boolean getConsentValid() {
        return isConsentValid;
    }

    public void setConsentValid(Boolean consentValid) {
        isConsentValid = consentValid;
    }
}
