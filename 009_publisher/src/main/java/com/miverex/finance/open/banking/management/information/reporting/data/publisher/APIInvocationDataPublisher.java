/*
 * Gathers management-information data about API traffic and publishes it for analytics, doing work
 * only when UKSpecConfigParser reports isMAEnabled. On a request it copies the User-Agent header
 * into a message property so the response side can read it later. On a response it collects the
 * status, caller ids, timings left by APIInvocationLatencyStatsHandler, the response size and
 * fields from the JSON body. It then matches the elected resource against fixed path lists and
 * publishes a payment, account or funds-confirmation record where one matches, and after that an
 * API invocation record, all through the reporting service held by MIAnalyticsDataHolder. Both
 * handler methods return true, so the flow continues.
 */
package com.miverex.finance.open.banking.management.information.reporting.data.publisher;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.management.information.reporting.common.model.APIInvocationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AccountRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.FundsConfirmationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.PaymentRequest;
import com.miverex.finance.open.banking.management.information.reporting.data.publisher.internal.MIAnalyticsDataHolder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.AbstractHandler;
import org.apache.synapse.transport.passthru.util.RelayUtils;
import org.json.JSONObject;

/**
 * Uses a Synapse handler to intercept API related information like HTTP status code,
 * user-agent and user id, and publishes the collected invocation, payment, account and
 * funds confirmation data to analytics.
 */
public class APIInvocationDataPublisher extends AbstractHandler {

    private static final Log log = LogFactory.getLog(APIInvocationDataPublisher.class);

    /**
     * Consent-creation paths. These lists are compared by exact string equality with
     * API_ELECTED_RESOURCE, so an entry must match the resource template character for character.
     * A match here or in the submission list routes the response to payment publishing.
     */
    private static final List<String> paymentInitReqUrls = Arrays.asList(
            "/domestic-payment-consents", "/domestic-scheduled-payment-consents",
            "/domestic-standing-order-consents", "/file-payment-consents",
            "/international-payment-consents", "/international-scheduled-payment-consents",
            "/international-standing-order-consents");

    /**
     * Also holds the funds-confirmation sub-resources of payment consents as {ConsentId}
     * templates. They count as payment submissions, but getPaymentSubmissionId returns null for
     * them: slash-stripped, "/domestic-payment-consents/{ConsentId}/funds-confirmation" becomes
     * "domestic-payment-consents{ConsentId}funds-confirmation", which none of its cases matches.
     */
    private static final List<String> paymentSubReqUrls = Arrays.asList(
            "/payment-submissions", "/domestic-payments", "/domestic-scheduled-payments",
            "/domestic-standing-orders", "/international-payments", "/international-scheduled-payments",
            "/international-standing-orders", "/file-payments",
            "/domestic-payment-consents/{ConsentId}/funds-confirmation",
            "/international-payment-consents/{ConsentId}/funds-confirmation",
            "/international-scheduled-payment-consents/{ConsentId}/funds-confirmation");

    private static final List<String> fundsConfirmationInitReqUrls = Arrays.asList(
            "/funds-confirmation-consents");

    private static final List<String> accountsIniReqUrls = Arrays.asList(
            "/account-access-consents");

    /**
     * File payments are left out of amount and currency extraction; only FILE_PAYMENT_INIT reads
     * NumberOfTransactions and skips the creditor account.
     */
    private static final String FILE_PAYMENT_INIT = "/file-payment-consents";
    private static final String FILE_PAYMENT_SUB = "/file-payments";

    /**
     * Property keys. STATUS_CODE and STATUS_MESSAGE are read from the Axis2 context, the others
     * from the Synapse context; CLIENT_USER_AGENT is both a transport header name and a Synapse
     * property key.
     */
    private static final String USER_NAME = "api.ut.userName";
    private static final String STATUS_CODE = "HTTP_SC";
    private static final String STATUS_MESSAGE = "HTTP_REASON_PHRASE";
    private static final String CONSUMER_KEY = "api.ut.consumerKey";
    private static final String HTTP_METHOD = "REST_METHOD";
    private static final String API_NAME = "api.ut.api";
    private static final String CLIENT_USER_AGENT = "User-Agent";
    private static final String HTTP_METHOD_DELETE = "DELETE";
    private static final String HTTP_METHOD_GET = "GET";

    /**
     * Stores the User-Agent header only when the property is unset, so a value set earlier wins;
     * handleResponse reads it back as userAgent.
     */
    @Override
    public boolean handleRequest(MessageContext messageContext) {
        //Get MA enabled value
        if (UKSpecConfigParser.getInstance().isMAEnabled()) {
            Map headers = (Map) ((Axis2MessageContext) messageContext).getAxis2MessageContext()
                    .getProperty("TRANSPORT_HEADERS");

            if (messageContext.getProperty(CLIENT_USER_AGENT) == null) {
                messageContext.setProperty(CLIENT_USER_AGENT, (String) (headers.get(CLIENT_USER_AGENT)));
            }
        }

        return true;
    }

    @Override
    public boolean handleResponse(MessageContext messageContext) {
        //Get MA enabled value
        if (UKSpecConfigParser.getInstance().isMAEnabled()) {
            String electedResource = (String) messageContext.getProperty("API_ELECTED_RESOURCE");
            // Epoch seconds, whereas the start and backend times below are the milliseconds stored
            // by the latency handler.
            long unixTimestamp = Instant.now().getEpochSecond();

            org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext)
                    .getAxis2MessageContext();
            // The payload is null for GET and DELETE or when building fails; consentId and
            // authorisationStatus then stay null rather than the "" the getters return for a
            // missing key.
            JSONObject payload = getJSONPayload(messageContext);
            //These values will be set only if a JSON payload exists
            String consentId = null;
            String authorisationStatus = null;

            if (payload != null) {
                consentId = getConsentId(payload);
                authorisationStatus = getAuthorisationStatus(payload);
            }

            long responsePayloadSize = 0; //0 is used for exceptions and unknown sizes.
            Map headers = (Map) axis2MessageContext.getProperty("TRANSPORT_HEADERS");
            String userAgent = (String) messageContext.getProperty(CLIENT_USER_AGENT);
            String tppId = (String) ((Axis2MessageContext) messageContext).getProperty(USER_NAME);
            // The cast unboxes the Integer status stored under HTTP_SC into an int.
            int statusCode = (Integer) axis2MessageContext.getProperty(STATUS_CODE);
            String statusMessage = (String) axis2MessageContext.getProperty(STATUS_MESSAGE);
            String clientId = (String) ((Axis2MessageContext) messageContext).getProperty(CONSUMER_KEY);
            String contentLength = (String) headers.get("Content-Length");
            String httpMethod = (String) ((Axis2MessageContext) messageContext).getProperty(HTTP_METHOD);

            // The latency handler stores the start time as a String, so it is parsed; the backend
            // end time and backend_latency are stored as numbers and read through Number. A
            // missing property gives 0 in each case.
            Object startTimeProperty = messageContext.getProperty("request.execution.start.time");
            long startTime = startTimeProperty == null ?
                    0 : Long.parseLong((String) startTimeProperty);
            Object beStartTimeProperty = messageContext
                    .getProperty("api.ut.backendRequestTime");
            long backendStartTime = beStartTimeProperty == null ?
                    0 : Long.parseLong((String) beStartTimeProperty);
            Object beEndTimeProperty = messageContext
                    .getProperty("api.ut.backendRequestEndTime");
            long backendEndTime = beEndTimeProperty == null ?
                    0 : ((Number) beEndTimeProperty).longValue();
            Object beLatencyProperty = messageContext
                    .getProperty("backend_latency");
            long backendLatency = beLatencyProperty == null ?
                    0 : ((Number) beLatencyProperty).longValue();
            String apiName = (String) ((Axis2MessageContext) messageContext).getProperty(API_NAME);

            // A Content-Length header wins, e.g. "512" gives 512. Without one, a non-DELETE
            // response is built and its body measured; a DELETE without the header keeps 0.
            if (contentLength != null) {
                responsePayloadSize = Integer.parseInt(contentLength);
            } else {
                if (!httpMethod.equals(HTTP_METHOD_DELETE)) {
                    try {
                        // A build failure is only logged; the envelope is still measured below if
                        // one is present.
                        RelayUtils.buildMessage(axis2MessageContext);
                    } catch (IOException ex) {
                        log.error("Error occurred while building the message to calculate the response body size", ex);
                    } catch (XMLStreamException ex) {
                        log.error("Error occurred while building the message to calculate the response body size", ex);
                    }

                    SOAPEnvelope env = messageContext.getEnvelope();
                    if (env != null) {
                        SOAPBody soapbody = env.getBody();
                        if (soapbody != null) {
                            // The size is that of the body's serialized text in the platform
                            // default charset, so it can differ from the byte count on the wire.
                            byte[] size = soapbody.toString().getBytes(Charset.defaultCharset());
                            responsePayloadSize = size.length;
                        }
                    }
                }
            }

            // The four path lists share no entry, so at most one typed record is published here,
            // and the invocation record follows either way.
            if (isPaymentInitiationRequest(electedResource) || isPaymentSubmissionRequest(electedResource)) {
                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.setConsentId(consentId);
                paymentRequest.setTPPId(tppId);
                paymentRequest.setClientId(clientId);
                paymentRequest.setAuthorisationStatus(authorisationStatus);
                paymentRequest.setElectedResource(electedResource);
                paymentRequest.setStatusCode(statusCode);
                paymentRequest.setHttpMethod(httpMethod);
                paymentRequest.setResponsePayloadSize(responsePayloadSize);
                paymentRequest.setTimestamp(unixTimestamp);
                paymentRequest.setUserAgent(userAgent);
                paymentRequest.setStatusMessage(statusMessage);
                // extractPaymentData adds the body-derived payment fields to this same object
                // before it is published.
                MIAnalyticsDataHolder.getInstance().getObReportingDataService()
                        .publishPaymentsDataToAnalytics(extractPaymentData(paymentRequest,
                                electedResource, payload));
            }
            if (isAccountsInitiationRequest(electedResource)) {
                AccountRequest accountRequest = new AccountRequest();
                accountRequest.setConsentId(consentId);
                accountRequest.setTPPId(tppId);
                accountRequest.setClientId(clientId);
                accountRequest.setAuthorisationStatus(authorisationStatus);
                accountRequest.setElectedResource(electedResource);
                accountRequest.setStatusCode(statusCode);
                accountRequest.setHttpMethod(httpMethod);
                accountRequest.setResponsePayloadSize(responsePayloadSize);
                accountRequest.setTimestamp(unixTimestamp);
                accountRequest.setUserAgent(userAgent);
                accountRequest.setStatusMessage(statusMessage);
                accountRequest.setReAuth(false);

                MIAnalyticsDataHolder.getInstance().getObReportingDataService()
                        .publishAccountsDataToAnalytics(accountRequest);
            }
            if (isFundConfirmationRequest(electedResource)) {
                FundsConfirmationRequest fundsConfirmationRequest = new FundsConfirmationRequest();
                fundsConfirmationRequest.setConsentId(consentId);
                fundsConfirmationRequest.setTPPId(tppId);
                fundsConfirmationRequest.setClientId(clientId);
                fundsConfirmationRequest.setAuthorisationStatus(authorisationStatus);
                fundsConfirmationRequest.setElectedResource(electedResource);
                fundsConfirmationRequest.setStatusCode(statusCode);
                fundsConfirmationRequest.setHttpMethod(httpMethod);
                fundsConfirmationRequest.setResponsePayloadSize(responsePayloadSize);
                fundsConfirmationRequest.setTimestamp(unixTimestamp);
                fundsConfirmationRequest.setUserAgent(userAgent);
                fundsConfirmationRequest.setStatusMessage(statusMessage);
                MIAnalyticsDataHolder.getInstance().getObReportingDataService()
                        .publishFundsConfirmationDataToAnalytics(fundsConfirmationRequest);
            }

            // Published for every response while enabled, whether or not the resource matched a
            // list; the second argument is always null.
            MIAnalyticsDataHolder.getInstance().getObReportingDataService()
                    .publishAPIInvocationDataToAnalytics(new APIInvocationRequest(
                            consentId,
                            null,
                            tppId,
                            clientId,
                            authorisationStatus,
                            unixTimestamp,
                            userAgent,
                            statusCode,
                            statusMessage,
                            httpMethod,
                            responsePayloadSize,
                            startTime,
                            backendStartTime,
                            backendEndTime,
                            backendLatency,
                            electedResource,
                            apiName
                    ));
        }

        return true;
    }

    /**
     * Reads Data.Initiation from the response body; with no payload or no Data, every extracted
     * field stays null, while payment type, multi-auth false and zero users are still set. Amount
     * and currency come from InstructedAmount, else FirstPaymentAmount; e.g. InstructedAmount
     * {"Amount":"10.50","Currency":"GBP"} gives amount "10.50" and currency "GBP".
     */
    private PaymentRequest extractPaymentData(PaymentRequest paymentRequest,
                                              String electedResource, JSONObject payload) {

        Object currencyObj = null;
        String currency = null;
        Object amountObj = null;
        String amount = null;
        String creditorAccountId = null;
        String debtorAccountId = null;
        String noOfTransactions = null;
        String localInstrument = null;
        String paymentSubmissionId = null;

        if (payload != null && payload.has("Data")) {
            // Removes every slash, e.g. "/domestic-payments" becomes "domestic-payments", the form
            // getPaymentSubmissionId matches on.
            String paymentType = electedResource.replace("/", "");
            JSONObject data = payload.getJSONObject("Data");
            // A payment submission response may have no Initiation; then only the submission id
            // is read.
            JSONObject initiation = data.has("Initiation") ? data.getJSONObject("Initiation") : new JSONObject();

            // Both file payment resources skip amount and currency, so those stay null for them.
            if (!FILE_PAYMENT_INIT.equals(electedResource)
                    && !FILE_PAYMENT_SUB.equals(electedResource)) {
                if (initiation.has("InstructedAmount")) {
                    currencyObj = initiation.getJSONObject("InstructedAmount")
                            .get("Currency");
                    amountObj = initiation.getJSONObject("InstructedAmount")
                            .get("Amount");
                } else if (initiation.has("FirstPaymentAmount")) {
                    currencyObj = initiation.getJSONObject("FirstPaymentAmount")
                            .get("Currency");
                    amountObj = initiation.getJSONObject("FirstPaymentAmount")
                            .get("Amount");
                }

                if (currencyObj != null) {
                    // toString keeps numeric JSON values as text, e.g. a number 10.5 becomes
                    // "10.5".
                    currency = String.valueOf(currencyObj.toString());
                }
                if (amountObj != null) {
                    amount = String.valueOf(amountObj.toString());
                }
            }
            // The debtor account is read for every payment resource, file payments included.
            if (initiation.has("DebtorAccount")) {
                JSONObject debtorAccount = initiation.getJSONObject("DebtorAccount");
                if (debtorAccount.has("Identification")) {
                    debtorAccountId = debtorAccount.get("Identification").toString();
                }
            }

            if (initiation.has("LocalInstrument")) {
                // LocalInstrument and NumberOfTransactions are cast to String, so these fields are
                // expected as JSON strings.
                localInstrument = (String) initiation.get("LocalInstrument");
            }
            if (FILE_PAYMENT_INIT.equals(electedResource)
                    && initiation.has("NumberOfTransactions")) {
                noOfTransactions = (String) initiation.get("NumberOfTransactions");
            }
            // Only file payment consents skip the creditor account; "/file-payments" still reads
            // it when present.
            if (!FILE_PAYMENT_INIT.equals(electedResource) && initiation.has("CreditorAccount")) {
                JSONObject creditorAccount = initiation.getJSONObject("CreditorAccount");
                if (creditorAccount.has("Identification")) {
                    creditorAccountId = (String) creditorAccount.get("Identification");
                }
            }
            // Only submission resources carry a submission id; initiation resources leave it null.
            if (isPaymentSubmissionRequest(electedResource)) {
                paymentSubmissionId = getPaymentSubmissionId(paymentType, data);
            }
        }
        paymentRequest.setCurrency(currency);
        paymentRequest.setNoOfTransactions(noOfTransactions);
        paymentRequest.setPaymentType(electedResource);
        paymentRequest.setMultiAuth(false);
        paymentRequest.setCreditorId(creditorAccountId);
        paymentRequest.setDebtorId(debtorAccountId);
        paymentRequest.setLocalInstrument(localInstrument);
        paymentRequest.setAmount(amount);
        paymentRequest.setPaymentSubmissionId(paymentSubmissionId);
        paymentRequest.setMultiAuthUsers(0);
        return paymentRequest;
    }

    /**
     * Returns "" when there is no payload, no Data object or no ConsentId; getString expects
     * ConsentId to be a JSON string.
     */
    public String getConsentId(JSONObject payload) {
        String consentId = "";

        if (payload != null && payload.has("Data")) {
            JSONObject data = payload.getJSONObject("Data");
            if (data.has("ConsentId")) {
                consentId = data.getString("ConsentId");
            }
        }

        return consentId;
    }

    /**
     * Same lookup as getConsentId but for Data.Status, with "" as the default.
     */
    public String getAuthorisationStatus(JSONObject payload) {
        String authorizationStatus = "";

        if (payload != null && payload.has("Data")) {
            JSONObject data = payload.getJSONObject("Data");
            if (data.has("Status")) {
                authorizationStatus = data.getString("Status");
            }
        }

        return authorizationStatus;
    }

    /**
     * GET and DELETE responses are never built or parsed here. A null result means skipped or
     * failed, which differs from the empty object retrieveSynapsePayload returns when there is no
     * JSON stream.
     */
    public JSONObject getJSONPayload(MessageContext messageContext) {
        JSONObject payload = null;

        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext)
                .getAxis2MessageContext();
        String httpMethod = (String) ((Axis2MessageContext) messageContext).getProperty(HTTP_METHOD);

        // Putting the constant first means a null HTTP method still takes the parse path instead
        // of throwing.
        if (!HTTP_METHOD_DELETE.equals(httpMethod) && !HTTP_METHOD_GET.equals(httpMethod)) {
            try {
                payload = retrieveSynapsePayload(axis2MessageContext);
            } catch (IOException | XMLStreamException e) {
                log.error("Error while building the message", e);
            }
        }

        return payload;
    }

    /**
     * These four helpers match exactly against their lists: no prefix or pattern matching, and the
     * comparison is case-sensitive.
     */
    private boolean isFundConfirmationRequest(String url) {
        for (String path : fundsConfirmationInitReqUrls) {
            if (url.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPaymentInitiationRequest(String url) {
        for (String path : paymentInitReqUrls) {
            if (url.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPaymentSubmissionRequest(String url) {
        for (String path : paymentSubReqUrls) {
            if (url.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAccountsInitiationRequest(String url) {
        for (String path : accountsIniReqUrls) {
            if (url.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The message must be built before JsonUtil can give the JSON stream. With no stream an empty
     * JSONObject comes back, so callers get "" from the getters instead of null fields.
     */
    private JSONObject retrieveSynapsePayload(org.apache.axis2.context.MessageContext msgContext)
            throws IOException, XMLStreamException {
        RelayUtils.buildMessage(msgContext);
        InputStream messagePayload = JsonUtil.getJsonPayload(msgContext);

        if (messagePayload != null) {
            String payloadStr = IOUtils.toString(messagePayload, StandardCharsets.UTF_8);
            return new JSONObject(payloadStr);
        }

        return new JSONObject();
    }

    /**
     * paymentType has no slashes. Any type not listed returns null. getString
     * throws JSONException when the expected id key is missing.
     */
    public String getPaymentSubmissionId(String paymentType, JSONObject data) {

        // For example "domestic-payments" reads Data.DomesticPaymentId; the order of the cases
        // does not matter because the names are distinct.
        if (paymentType.equals("payment-submissions")) {
            return data.getString("PaymentSubmissionId");
        } else if (paymentType.equals("domestic-payments")) {
            return data.getString("DomesticPaymentId");
        } else if (paymentType.equals("domestic-standing-orders")) {
            return data.getString("DomesticStandingOrderId");
        } else if (paymentType.equals("domestic-scheduled-payments")) {
            return data.getString("DomesticScheduledPaymentId");
        } else if (paymentType.equals("international-payments")) {
            return data.getString("InternationalPaymentId");
        } else if (paymentType.equals("international-scheduled-payments")) {
            return data.getString("InternationalScheduledPaymentId");
        } else if (paymentType.equals("international-standing-orders")) {
            return data.getString("InternationalStandingOrderId");
        } else if (paymentType.equals("file-payments")) {
            return data.getString("FilePaymentId");
        } else {
            return null;
        }
    }
}
