package com.miverex.finance.open.banking.uk.consent.mgt.data.util;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Links;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Meta;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.FundsConfirmationStatusEnum;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Funds confirmation model parsing utility class.
 */
public class FundsConfirmationUtil {
    // Constant for API paths Generation
    private static final String FUNDS_CONFIRMATION_CONSENTS = "/funds-confirmation-consents/";

    /**
     * Convert a Java Object to Json representation.
     *
     * @param modelObject Instance of a Java Class
     * @return Json String equivalent of that Java Object
     */
    public static String toJSON(Object modelObject) {

        // A fresh Gson is built on every call. By Gson's default, null fields are omitted from the
        // output.
        Gson gson = new Gson();
        return gson.toJson(modelObject);
    }

    /**
     * Construct a Java Object by using its Json representation.
     *
     * @param json Json String equivalent of a Java Object
     * @return Instance of a Java Class
     */
    public static FundsConfirmationConsentRequest fromJSON(String json) {

        Gson gson = new Gson();
        // Gson returns null for a null or empty string, which makes the setup-response builder
        // fail with a NullPointerException. Malformed JSON throws JsonSyntaxException.
        return gson.fromJson(json, FundsConfirmationConsentRequest.class);
    }

    /**
     * Generate the consent request response that is given to the TPP after creating a consent request.
     *
     * @param consentId Id of the consent request signed by the resident bank.
     * @param request Request body which initiated consent request.
     * @param currentTimestamp Current time.
     * @param status Status of the consent- "awaiting authorization", "authorized" etc.
     * @param clientId The client which requested consent.
     * @param statusUpdatedTimestamp Timestamp of the last consent status update.
     * @param createdSpecVersion Version of FCS API-spec which was used to create the consent.
     * @return consent request response.
     */
    public static FundsConfirmationSetupResponse getFundsConfirmationSetupResponse(String consentId, String request,
                                                                                   Timestamp currentTimestamp,
                                                                                   String status, String clientId,
                                                                                   Timestamp statusUpdatedTimestamp,
                                                                                   String createdSpecVersion) {

        // Build FundsConfirmationSetupResponse object using FundsConfirmationConsentRequest object.
        FundsConfirmationSetupResponse setupResponse = FundsConfirmationUtil
                .getFundsConfirmationSetupResponse(FundsConfirmationUtil.fromJSON(request));
        // The stored request body carries no consent id, so it is set after the response has been
        // built from that body.
        setupResponse.getData().setConsentId(consentId);

        // Unlike the accounts response, this keeps seconds and writes the offset as +00:00, for
        // example 2021-03-04T05:06:07+00:00.
        String currentTime = DateTimeFormatter
                .ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")
                .withZone(ZoneOffset.UTC).format(currentTimestamp.toInstant());
        setupResponse.getData().setCreationDateTime(currentTime);

        // A null or unmatched status leaves the status unset.
        for (int i = 0; i < AccountStatusEnum.values().length; i++) {
            if (AccountStatusEnum.values()[i].toString().equalsIgnoreCase(status)) {
                setupResponse.getData().setStatus(FundsConfirmationStatusEnum.values()[i]);
            }
        }
        // This uses the same format as the creation time and is always in UTC.
        String statusUpdatedTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")
                .withZone(ZoneOffset.UTC).format(statusUpdatedTimestamp.toInstant());
        setupResponse.getData().setStatusUpdateDateTime(statusUpdatedTime);

        // A null client id leaves the value from the parsed request in place.
        if (clientId != null) {
            setupResponse.setClientId(clientId);
        }

        Meta meta = new Meta();
        // Each response holds one consent, so there is always one page.
        meta.setTotalPages(1);
        setupResponse.setMeta(meta);

        Links links = new Links();
        // The self link is the same for every spec version, so consent id abc gives
        // /funds-confirmation-consents/abc.
        links.setSelf(FUNDS_CONFIRMATION_CONSENTS + consentId);
        setupResponse.setLinks(links);

        // The spec version is recorded so later reads can tell which version created the consent.
        setupResponse.setCreatedSpecVersion(createdSpecVersion);

        return setupResponse;
    }

    /**
     * Get details for a Funds confirmation Setup response data.
     *
     * @param fundsConfirmationConsentRequest FundsConfirmationConsentRequest object.
     * @return FundsConfirmationSetupResponse object.
     */
    public static FundsConfirmationSetupResponse getFundsConfirmationSetupResponse
    (FundsConfirmationConsentRequest fundsConfirmationConsentRequest) {

        // Only the data section is copied; no other part of the request is carried into the
        // response.
        FundsConfirmationSetupResponse fSetupResponse = new FundsConfirmationSetupResponse();
        fSetupResponse.setData(getFundsConfirmationResponseData(fundsConfirmationConsentRequest.getData()));
        return fSetupResponse;
    }

    /**
     * Get details for a Funds confirmation response data.
     *
     * @param fConscentRequestData FundsConfirmationData object.
     * @return FundsConfirmationResponseData object.
     */
    public static FundsConfirmationResponseData getFundsConfirmationResponseData(FundsConfirmationData
                                                                                         fConscentRequestData) {

        // Only the expiry and debtor account are copied, and the caller fills in consent id,
        // status and times. A null argument throws a NullPointerException.
        FundsConfirmationResponseData fConscentResponseData = new FundsConfirmationResponseData();
        fConscentResponseData.setExpirationDateTime(fConscentRequestData.getExpirationDateTime());
        fConscentResponseData.setDebtorAccount(fConscentRequestData.getDebtorAccount());
        return fConscentResponseData;
    }

    /**
     * Retrieved user consent data to AdvancedFundsConfirmationConsent representation.
     *
     * @param userId           user id who authorized the consents
     * @param consentId        consent id of the consents
     * @param account          account of the consents
     * @param timestamp        timestamp of the user consent authorization
     * @param collectionMethod collection method used
     * @return AdvancedFundsConfirmationConsent
     */
    public static AdvancedFundsConfirmationConsent getUserConsentResponse(String userId, String consentId,
                                                                          String account, Timestamp timestamp,
                                                                          String collectionMethod) {
        // Values are set exactly as given, with no validation here.
        AdvancedFundsConfirmationConsent advancedFundsConfirmationConsent = new AdvancedFundsConfirmationConsent();

        advancedFundsConfirmationConsent.setConsentId(consentId);
        advancedFundsConfirmationConsent.setUserId(userId);
        advancedFundsConfirmationConsent.setAccountId(account);
        advancedFundsConfirmationConsent.setTimestamp(timestamp);
        advancedFundsConfirmationConsent.setCollectionMethod(collectionMethod);

        return advancedFundsConfirmationConsent;
    }
}
