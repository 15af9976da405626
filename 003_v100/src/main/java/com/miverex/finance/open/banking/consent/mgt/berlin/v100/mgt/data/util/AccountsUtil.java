package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.util;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.Links;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PermissionEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Util class for building Accounts Consent related artifacts.
 */
public class AccountsUtil {

    /**
     * Re-factors the out put of data-base to {@link AccountResource}
     *
     * @param accountConsent    Blob data from database
     * @param tppUniqueId       Third-Party Provider/Consent creator's id
     * @param psuId             Payment service User (PSU) Id
     * @param lastActionDate    The last date and time when the record
     *                          was acted upon.
     * @param transactionStatus Consent/Transaction Status
     * @param consentStatus     Consent Status
     * @param links             Links
     * @param accessCount       Number of times the consent was used.
     * @param permission        Permission value
     * @param consentID         Consent Management Id
     * @return AccountResource object and its sub objects.
     */
    public static AccountResource getAccountsResource(String accountConsent, String tppUniqueId,
                                                      String psuId, Timestamp lastActionDate,
                                                      String transactionStatus, String consentStatus,
                                                      Links links, Integer accessCount,
                                                      String permission, String consentID) {

        // accountConsent must be a non-empty JSON object. Gson returns null for null or empty
        // input, and the consentId assignment below would then throw.
        AccountResource accountResource = new AccountResource();
        AccountConsent accountConsentObj = fromJSONtoAccountAccess(accountConsent);

        accountConsentObj.setConsentId(consentID);
        accountResource.setTPPUniqueId(tppUniqueId);
        accountResource.setPSUId(psuId);
        accountResource.setLinks(links);
        accountResource.setConsentStatus(ConsentStatusEnum.fromValue(consentStatus));
        // The transaction status is parsed with the same ConsentStatusEnum as the consent status,
        // so both strings must be consent status values.
        accountResource.setTransactionStatus(ConsentStatusEnum.fromValue(transactionStatus));
        // Only the UTC calendar day is kept and the time of day is dropped. An action at 23:30 UTC
        // keeps that UTC day even where the local day has already moved on.
        accountResource.setLastActionDate(getFormattedDate(lastActionDate));
        accountResource.setAccessCount(accessCount);
        accountResource.setAccountConsent(accountConsentObj);
        accountResource.setPermission(PermissionEnum.fromValue(permission));

        return accountResource;
    }

    /**
     * Convert the given model object to JSON
     *
     * @param modelObject Object
     * @return JSON object of the model object
     */
    public static String toJSON(Object modelObject) {
        // A default Gson leaves out null fields, so unset model properties are absent from the
        // JSON rather than written as null.
        Gson gson = new Gson();
        return gson.toJson(modelObject);
    }


    /**
     * Convert from JSON string to AccountConsent.
     *
     * @param json json
     * @return the AccountConsent parsed from the string
     */
    public static AccountConsent fromJSONtoAccountAccess(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, AccountConsent.class);
    }

    /**
     * Convert Date format from Timestamp to "yyyy-MM-dd".
     *
     * @param timestamp date and time in timestamp
     * @return the formatted date, or null if the timestamp is null
     */
    public static String getFormattedDate(Timestamp timestamp) {
        // A record never acted upon gives a null lastActionDate instead of an exception.
        if (timestamp == null) {
            return null;
        } else {
            // The zone is required because an Instant has no calendar fields. Without withZone,
            // formatting the yyyy-MM-dd fields throws UnsupportedTemporalTypeException.
            String date = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    .withZone(ZoneOffset.UTC).format(timestamp.toInstant());
            return date;
        }
    }

}
