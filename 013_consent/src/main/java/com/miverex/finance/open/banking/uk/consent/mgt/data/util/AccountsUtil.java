package com.miverex.finance.open.banking.uk.consent.mgt.data.util;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Links;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Meta;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Account model parsing utility class.
 */
public class AccountsUtil {

    /**
     * Converts a model object to its equivalent json representation.
     *
     * @param modelObject Instance of the model class.
     * @return json String which represents its model class.
     */
    public static String toJSON(Object modelObject) {

        // A new Gson is built on every call, so no serializer state is shared between callers. By
        // Gson's default, fields that are null are left out of the output.
        Gson gson = new Gson();
        String json = gson.toJson(modelObject);
        return json;
    }

    /**
     * Converts a json to equivalent AccountConsentRequest object.
     *
     * @param json Instance of the json string.
     * @return AccountConsentRequest object which represents the json.
     */
    public static AccountConsentRequest fromJSON(String json) {

        Gson gson = new Gson();
        // Gson returns null for a null or empty string, so callers that go on to read the request
        // fail with a NullPointerException. Malformed JSON throws Gson's JsonSyntaxException.
        AccountConsentRequest accountConsentRequest = gson.fromJson(json, AccountConsentRequest.class);
        return accountConsentRequest;
    }

    /**
     * Get details for an Account Setup.
     *
     * @param accountConsentRequest AccountConsentRequest object.
     * @return AccountSetupResponse object which represents the AccountSetupResponse object.
     */
    public static AccountSetupResponse getAccountSetupResponse(AccountConsentRequest accountConsentRequest) {

        AccountSetupResponse accountSetupResponse = new AccountSetupResponse();
        // Only the data section and risk are carried over here. The caller fills in id, status,
        // times, meta and links afterwards.
        accountSetupResponse.setAccountResponseData(getAccountResponseData(accountConsentRequest.getAccountData()));
        accountSetupResponse.setRisk(accountConsentRequest.getRisk());
        return accountSetupResponse;
    }

    /**
     * Get details for an account response data.
     *
     * @param data AccountData object.
     * @return AccountResponseData object.
     */
    public static AccountResponseData getAccountResponseData(AccountData data) {

        // Only these four request fields are copied, so request id, status and timestamps stay
        // unset. A null data argument throws a NullPointerException.
        AccountResponseData data1 = new AccountResponseData();
        data1.setTransactionFromDateTime(data.getTransactionFromDateTime());
        data1.setTransactionToDateTime(data.getTransactionToDateTime());
        data1.setExpirationDateTime(data.getExpirationDateTime());
        data1.setPermissions(data.getPermissions());
        return data1;
    }

    /**
     * Get details for an Account Setup response and prepare AccountSetupResponse object.
     *
     * @param id                    Consent Id.
     * @param request               Request json String.
     * @param currentTimestamp      Timestamp.
     * @param status                Consent status.
     * @param clientId              Client Id.
     * @param statusUpdatedTimestamp Status updated Timestamp.
     * @param specVersion           Spec version.
     * @return AccountSetupResponse object.
     * @throws ConsentMgtException declared for callers.
     */
    public static AccountSetupResponse getAccountSetupResponse(
            String id, String request, Timestamp currentTimestamp, String status,
            String clientId, Timestamp statusUpdatedTimestamp, String specVersion) throws ConsentMgtException {

        // Timestamps are formatted in UTC with minute precision.
        String currentTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmX")
                .withZone(ZoneOffset.UTC).format(currentTimestamp.toInstant());
        // This uses the same pattern as above, so both times read like 2021-03-04T05:06Z. Seconds
        // are dropped and the zone is always written as Z.
        String statusUpdatedTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmX")
                .withZone(ZoneOffset.UTC).format(statusUpdatedTimestamp.toInstant());
        AccountSetupResponse accountSetupResponse = getAccountSetupResponse(fromJSON(request));
        // The stored request JSON carries no consent id, so it is set after parsing.
        accountSetupResponse.getAccountResponseData().setAccountRequestId(id);

        // The status is matched case-insensitively against each enum's text. A null or unknown
        // status matches nothing and leaves the status unset.
        for (int i = 0; i < AccountStatusEnum.values().length; i++) {
            if (AccountStatusEnum.values()[i].toString().equalsIgnoreCase(status)) {
                accountSetupResponse.getAccountResponseData().setStatus(AccountStatusEnum.values()[i]);
            }
        }
        // A null client id keeps whatever the parsed request held.
        if (clientId != null) {
            accountSetupResponse.setClientId(clientId);
        }
        accountSetupResponse.getAccountResponseData().setCreationDateTime(currentTime);
        accountSetupResponse.getAccountResponseData().setStatusUpdateDateTime(statusUpdatedTime);

        Meta meta = new Meta();

        // A single consent is returned, so there is always exactly one page.
        meta.setTotalPages(1);
        accountSetupResponse.setMeta(meta);

        String path = "/account-access-consents/";
        Links links = new Links();
        // Consents created under UK200 link to the older path, so id abc gives
        // /account-requests/abc. Any other version, including null, gives
        // /account-access-consents/abc.
        if ("UK200".equals(specVersion)) {
            path = "/account-requests/";
        }
        links.setSelf(path + id);
        accountSetupResponse.setLinks(links);
        accountSetupResponse.setCreatedSpecVersion(specVersion);

        return accountSetupResponse;
    }

    /**
     * Get details for an User consent response and prepare AdvancedAccountConsent object.
     *
     * @param userId           User Id.
     * @param requestId        Account consent Id.
     * @param accounts         Account ids.
     * @param timestamp        Timestamp.
     * @param collectionMethod  Collection method.
     * @return AdvancedAccountConsent object.
     * @throws ConsentMgtException declared for callers.
     */
    public static AdvancedAccountConsent getUserConsentResponse(
            String userId, String requestId, List<String> accounts, Timestamp timestamp,
            String collectionMethod) throws ConsentMgtException {

        // Values are set exactly as given, with no null or duplicate checks here.
        AdvancedAccountConsent advancedAccountConsent = new AdvancedAccountConsent();
        advancedAccountConsent.setAccountConsentID(requestId);
        advancedAccountConsent.setAccountIds(accounts);
        advancedAccountConsent.setCollectionMethod(collectionMethod);
        advancedAccountConsent.setTimestamp(timestamp);
        advancedAccountConsent.setUserId(userId);

        return advancedAccountConsent;
    }
}
