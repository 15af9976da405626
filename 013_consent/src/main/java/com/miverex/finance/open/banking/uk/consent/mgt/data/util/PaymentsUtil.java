package com.miverex.finance.open.banking.uk.consent.mgt.data.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Links;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Meta;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingUtil;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Payment model parsing utility class.
 */
public class PaymentsUtil {
    /**
     * Converts a model object to its equivalent json representation.
     *
     * @param modelObject Instance of the model class.
     * @return json String which represents its model class.
     */
    public static String toJSON(Object modelObject) {

        // A fresh Gson is built on every call. By default, null fields are omitted from the
        // output.
        Gson gson = new Gson();
        String json = gson.toJson(modelObject);
        return json;
    }

    /**
     * Converts a json to equivalent PaymentSetUpResponse object.
     *
     * @param json Instance of the json string.
     * @return PaymentSetUpResponse object which represents the json.
     */
    public static PaymentSetUpResponse fromJSON(String json) {

        Gson gson = new Gson();
        // The stored request is read straight into the response type, so its fields become the
        // response body. Gson returns null for a null or empty string, and malformed JSON throws
        // JsonSyntaxException.
        PaymentSetUpResponse paymentSetUpResponse = gson.fromJson(json, PaymentSetUpResponse.class);
        return paymentSetUpResponse;
    }

    /**
     * Retrieved user consent data to AdvancedPaymentConsent representation.
     *
     * @param userId           user id who authorized the consents
     * @param dbConsentId      consent id of the consents
     * @param debtorAccount    account of the consents
     * @param timestamp        timestamp of the user consent authorization
     * @param collectionMethod collection method used
     * @return AdvancedPaymentConsent
     * @throws ConsentMgtException throws an ConsentMgtException if parsing error occurs
     */
    public static AdvancedPaymentConsent getUserConsentResponse(String userId, String dbConsentId,
                                                                String debtorAccount, Timestamp timestamp,
                                                                String collectionMethod, String approval)
            throws ConsentMgtException {

        AdvancedPaymentConsent advancedPaymentConsent = new AdvancedPaymentConsent();
        DebtorAccount debtorAccountModel = new DebtorAccount();
        // The debtor account arrives as a plain identifier, and wrapping it sets only its
        // identification.
        debtorAccountModel.setIdentification(debtorAccount);

        advancedPaymentConsent.setUserId(userId);
        advancedPaymentConsent.setPaymentId(dbConsentId);
        advancedPaymentConsent.setDebtorAccount(debtorAccountModel);
        advancedPaymentConsent.setCollectionMethod(collectionMethod);
        advancedPaymentConsent.setApproval(approval);
        // The timestamp is stored as UTC text with minute precision, for example
        // 2021-03-04T05:06Z. By contrast, getAdvancedConsentResponse keeps the raw Timestamp text.
        advancedPaymentConsent.setTimestamp(getISOConvertedTimeStamp(timestamp));

        return advancedPaymentConsent;
    }

    /**
     * Get details of timestamp conversion from java.sql.Timestamp to XMLGregorianCalendar.
     *
     * @param timestamp Timestamp.
     * @return Converted XMLGregorianCalendar timestamp.
     * @throws ConsentMgtException if error occurred at converting timestamp.
     */
    public static XMLGregorianCalendar getConvertedTimeStamp(Timestamp timestamp) throws ConsentMgtException {

        // A null timestamp throws a NullPointerException. The millisecond value is carried over
        // unchanged.
        return getConvertedTimeStamp(new Date(timestamp.getTime()));
    }

    /**
     * Get details of timestamp conversion from java.util.Date to XMLGregorianCalendar.
     *
     * @param date Date Object.
     * @return Converted XMLGregorianCalendar timestamp.
     * @throws ConsentMgtException if error occurred at converting timestamp.
     */
    public static XMLGregorianCalendar getConvertedTimeStamp(Date date) throws ConsentMgtException {

        XMLGregorianCalendar xmlGregorianCalendar;
        // The calendar takes the JVM default time zone, so the XML value is written with that
        // zone's offset rather than UTC.
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(date.getTime());

        try {
            // DatatypeConfigurationException is raised only when no XML datatype implementation
            // can be loaded. It is wrapped so callers handle a single exception type.
            xmlGregorianCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
        } catch (DatatypeConfigurationException e) {
            throw new ConsentMgtException("Error at converting" +
                    " timestamp to relevant formats", e);
        }

        return xmlGregorianCalendar;
    }

    /**
     * Converting timestamp to ISO 8601 format.
     *
     * @param timestamp timestamp
     * @return converted timestamp
     * @throws ConsentMgtException throws an error if parsing error occurs
     */
    private static String getISOConvertedTimeStamp(Timestamp timestamp) throws ConsentMgtException {

        // Seconds are dropped and the zone is always written as Z. A null timestamp throws a
        // NullPointerException.
        return DateTimeFormatter
                .ofPattern("yyyy-MM-dd'T'HH:mmX")
                .withZone(ZoneOffset.UTC).format(timestamp.toInstant());
    }

    /**
     * Checks whether retrieved json string is equal to expected json string.
     *
     * @param expectedJsonString expected json string
     * @param actualJsonString retrieved json string
     * @return whether JSON strings are equal.
     * @throws IOException throws an IOException if parsing error occurs
     */
    public static boolean isJSONSimilar(String expectedJsonString, String actualJsonString)
            throws IOException {

        // Invalid JSON throws a Jackson parse exception, which is an IOException.
        JsonNode expectedJsonNode = new ObjectMapper().readTree(expectedJsonString);
        JsonNode actualJsonNode = new ObjectMapper().readTree(actualJsonString);

        // Tree equality ignores object key order and whitespace, but array order matters. Numbers
        // must also match in type, so 1 and 1.0 are not equal.
        return (expectedJsonNode.equals(actualJsonNode));
    }

    /**
     * Retrieved user consent data to AdvancedPaymentConsent representation.
     *
     * @param userId           user id who authorized the consents
     * @param consentId        consent id of the consents
     * @param account          account of the consents
     * @param timestamp        timestamp of the user consent authorization
     * @param collectionMethod collection method used
     * @return AdvancedPaymentConsent
     */
    public static AdvancedPaymentConsent getAdvancedConsentResponse(String userId, String consentId,
                                                                    String account, Timestamp timestamp,
                                                                    String collectionMethod, String approval) {

        DebtorAccount ac = new DebtorAccount();
        ac.setIdentification(account);
        AdvancedPaymentConsent advancedPaymentConsent = new AdvancedPaymentConsent();
        advancedPaymentConsent.setDebtorAccount(ac);
        advancedPaymentConsent.setUserId(userId);
        // String.valueOf gives the Timestamp's own text in the JVM's local zone, for example
        // 2021-03-04 05:06:07.0. A null timestamp becomes the word null.
        advancedPaymentConsent.setTimestamp(String.valueOf(timestamp));
        advancedPaymentConsent.setPaymentId(consentId);
        advancedPaymentConsent.setApproval(approval);
        advancedPaymentConsent.setCollectionMethod(collectionMethod);

        return advancedPaymentConsent;
    }

    /**
     * Generate the consent request response that is given to the TPP after creating a consent request.
     *
     * @param consentId              Id of the consent request signed by the resident bank.
     * @param request                Request body which initiated consent request.
     * @param currentTimestamp       Current time.
     * @param status                 Status of the consent- "awaitingAuthorization", "authorised" etc.
     * @param clientId               Client who requested consent.
     * @param statusUpdatedTimestamp Timestamp of the last consent status update.
     * @param createdSpecVersion     Version of payment API-spec which was used to create the consent.
     * @return consent request response.
     */
    public static PaymentSetUpResponse getPaymentSetUpResponse(String consentId, String request,
                                                               Timestamp currentTimestamp, PaymentStatusEnum status,
                                                               String clientId, Timestamp statusUpdatedTimestamp,
                                                               String createdSpecVersion) throws ConsentMgtException {

        String currentTime = OpenBankingUtil.getFormattedTimeStamp(currentTimestamp);
        String statusUpdatedTime = OpenBankingUtil.getFormattedTimeStamp(statusUpdatedTimestamp);
        String expirationTime = OpenBankingUtil.getFormattedTimeStamp(currentTimestamp);
        PaymentSetUpResponse paymentSetUpResponse = PaymentsUtil.fromJSON(request);

        // Without this check, a missing data section would fail on the setters below with a
        // NullPointerException. Here it becomes a ConsentMgtException instead.
        if (paymentSetUpResponse.getData() == null) {
            throw new ConsentMgtException("No data retrieved from DB relevant to data section of payment setup " +
                    "response.");
        }
        // A null client id keeps the value held in the parsed request.
        if (clientId != null) {
            paymentSetUpResponse.setClientId(clientId);
        }
        // Consent id, status and times come from the caller and replace any values parsed from the
        // stored request.
        paymentSetUpResponse.getData().setPaymentId(consentId);
        paymentSetUpResponse.getData().setCreationDateTime(currentTime);
        paymentSetUpResponse.getData().setStatus(status);
        paymentSetUpResponse.getData().setStatusUpdateDateTime(statusUpdatedTime);
        paymentSetUpResponse.getData().setExpirationDateTime(expirationTime);

        Meta meta = new Meta();
        paymentSetUpResponse.setMeta(meta);
        Links links = new Links();
        // The self link is built from the stored payment type. For example, type
        // domestic-payment-consents and id abc give domestic-payment-consents/abc, with no slash
        // added in front. A null type appears as the text null.
        links.setSelf(paymentSetUpResponse.getPaymentType() + "/" + consentId);
        paymentSetUpResponse.setLinks(links);
        paymentSetUpResponse.setCreatedSpecVersion(createdSpecVersion);

        return paymentSetUpResponse;
    }

    public static PaymentFileResponse getPaymentFileResponse(String consentId, String clientId, String file,
                                                             String idempotentKey, String timeStamp) {

        // The arguments are all strings passed to the constructor in this order, so swapping any
        // two would not be caught at compile time.
        return new PaymentFileResponse(consentId, clientId, file, idempotentKey, timeStamp);
    }
}
