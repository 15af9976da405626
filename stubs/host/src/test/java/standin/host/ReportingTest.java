package standin.host;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.management.information.reporting.common.model.APIInvocationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AccountRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AppRegistrationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AuthenticationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.FundsConfirmationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.model.PaymentRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;
import com.miverex.finance.open.banking.management.information.reporting.data.publisher.APIInvocationDataPublisher;
import com.miverex.finance.open.banking.management.information.reporting.data.publisher.APIInvocationLatencyStatsHandler;
import com.miverex.finance.open.banking.management.information.reporting.data.retriever.service.AuthenticationDataRetrieverService;

import org.apache.commons.codec.binary.Base64;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wso2.carbon.databridge.agent.DataPublisher;
import org.wso2.carbon.databridge.commons.Event;
import org.wso2.carbon.identity.application.authentication.framework.config.model.graph.js.JsAuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.context.AuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.context.TransientObjectWrapper;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticationFrameworkWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 008_common, 009_publisher and 010_retriever (management-information reporting), run from
 * the start.
 */
class ReportingTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @Test
    void reportingServicePublishesEachRecordToItsStream() {
        OBReportingDataService service = host.service(OBReportingDataService.class);
        String id = UUID.randomUUID().toString();
        PaymentRequest payment = new PaymentRequest();
        payment.setConsentId(id);
        payment.setUserId("alice");
        payment.setTPPId("tpp");
        payment.setClientId("client");
        payment.setCreditorId("cr");
        payment.setDebtorId("db");
        payment.setMultiAuth(true);
        payment.setPaymentType("/domestic-payments");
        payment.setCurrency("GBP");
        payment.setAuthorisationStatus("Authorised");
        payment.setLocalInstrument("FPS");
        payment.setAmount("10.00");
        payment.setPaymentSubmissionId("sub");
        payment.setTimestamp(100);
        payment.setMultiAuthUsers(2);
        service.publishPaymentsDataToAnalytics(payment);
        service.publishAccountsDataToAnalytics(new AccountRequest(id, "alice", "tpp", "client", "Authorised", 100,
                null, 0, null, null, 0, 0, 0, 0, 0, null, Arrays.asList("a1", "a2"), true, null));
        service.publishFundsConfirmationDataToAnalytics(new FundsConfirmationRequest(id, "alice", "tpp", "client",
                "Authorised", 100, null, 0, null, null, 0, 0, 0, 0, 0, null, "db", null));
        service.publishAuthenticationDataToAnalytics(new AuthenticationRequest(id, "alice",
                "AuthenticationSuccessful", "BasicAuthenticator", "accounts", null, "Redirect", 100));
        service.publishAPIInvocationDataToAnalytics(new APIInvocationRequest(id, "alice", "tpp", "client",
                "Authorised", 100, "agent", 201, "Created", "POST", 42, 1, 2, 3, 1, "/domestic-payments", "api"));
        service.publishAppRegistrationDataToAnalytics(new AppRegistrationRequest(id, "sandbox",
                new ArrayList<>(Arrays.asList("AISP", "PISP")), "app", "client", "active", 100));

        List<Event> events = events(id);
        assertEquals(Arrays.asList("PaymentInputStream:1.0.0", "AccountsInputStream:1.0.0",
                "FundsConfirmationInputStream:1.0.0", "AuthenticationInputStream:1.0.0", "APIInputStream:1.0.0",
                "AppRegInputStream:1.0.0"), events.stream().map(Event::getStreamId).collect(Collectors.toList()));
        assertTrue(events.stream().allMatch(event -> event.getTimeStamp() > 0));
        assertEquals(Arrays.asList(id, "alice", "tpp", "client", "cr", "db", true, "/domestic-payments", "GBP", null,
                "Authorised", "payments", "FPS", "10.00", "sub", 100L, 2), payload(events.get(0)));
        assertEquals(Arrays.asList(id, "alice", "tpp", "client", "a1,a2", "Authorised", "accounts", true, 100L),
                payload(events.get(1)));
        assertEquals(Arrays.asList(id, "alice", "tpp", "client", "db", "Authorised", "fundsconfirmations", 100L),
                payload(events.get(2)));
        assertEquals(Arrays.asList(id, "alice", "BasicAuthenticator", "AuthenticationSuccessful", "accounts",
                "Redirect", null, 100L), payload(events.get(3)));
        assertEquals(Arrays.asList(id, "tpp", "client", "agent", 201, "Created", "POST", 42L, 1L, 2L, 3L, 1L,
                "/domestic-payments", "Authorised", "api", 100L), payload(events.get(4)));
        assertEquals(Arrays.asList(id, "sandbox", "AISP,PISP", "app", "client", "active", 100L),
                payload(events.get(5)));
    }

    @Test
    void reportingServiceTakesSingleOrEmptyListsAndDropsInvocationsWithoutMethod() {
        OBReportingDataService service = host.service(OBReportingDataService.class);
        String id = UUID.randomUUID().toString();
        AccountRequest account = new AccountRequest();
        account.setConsentId(id);
        account.setDebtorAccountIds(Collections.singletonList("a1"));
        service.publishAccountsDataToAnalytics(account);
        // A consent whose only account was "default" has an empty list.
        account.setDebtorAccountIds(new ArrayList<>());
        service.publishAccountsDataToAnalytics(account);
        service.publishAppRegistrationDataToAnalytics(new AppRegistrationRequest(id, "sandbox", new ArrayList<>(),
                "app", "client", "active", 100));
        APIInvocationRequest invocation = new APIInvocationRequest();
        invocation.setConsentId(id);
        service.publishAPIInvocationDataToAnalytics(invocation);

        List<Event> events = events(id);
        assertEquals(3, events.size());
        assertEquals("a1", events.get(0).getPayloadData()[4]);
        assertNull(events.get(1).getPayloadData()[4]);
        assertNull(events.get(2).getPayloadData()[2]);
    }

    @Test
    void gatewayHandlersReportInvocationsWithConsentStatusMethodAndTimings() throws Exception {
        String consentId = UUID.randomUUID().toString();
        String initiation = "\"Initiation\":{\"InstructedAmount\":{\"Amount\":\"10.00\",\"Currency\":\"GBP\"},"
                + "\"CreditorAccount\":{\"Identification\":\"cr\"},\"DebtorAccount\":{\"Identification\":\"db\"}}";
        exchange("/domestic-payment-consents", null, "{\"Data\":{\"ConsentId\":\"" + consentId
                + "\",\"Status\":\"AwaitingAuthorisation\"," + initiation + "}}");
        String accountConsentId = UUID.randomUUID().toString();
        exchange("/account-access-consents", "120", "{\"Data\":{\"ConsentId\":\"" + accountConsentId
                + "\",\"Status\":\"AwaitingAuthorisation\"}}");
        exchange("/domestic-payments", null, "{\"Data\":{\"DomesticPaymentId\":\"dp-" + consentId
                + "\",\"ConsentId\":\"" + consentId + "\",\"Status\":\"AcceptedSettlementInProcess\"," + initiation + "}}");

        List<Event> events = events(consentId);
        assertEquals(Arrays.asList("PaymentInputStream:1.0.0", "APIInputStream:1.0.0", "PaymentInputStream:1.0.0",
                "APIInputStream:1.0.0"), events.stream().map(Event::getStreamId).collect(Collectors.toList()));
        assertEquals(Arrays.asList(consentId, null, "tpp", "client", "cr", "db", false, "/domestic-payment-consents",
                "GBP", null, "AwaitingAuthorisation", "payments", null, "10.00", null),
                payload(events.get(0)).subList(0, 15));
        assertEquals("dp-" + consentId, events.get(2).getPayloadData()[14]);
        for (Event event : Arrays.asList(events.get(1), events.get(3))) {
            Object[] api = event.getPayloadData();
            assertEquals(Arrays.asList(consentId, "tpp", "client", "tpp-agent", 201, "Created", "POST"),
                    Arrays.asList(api).subList(0, 7));
            assertTrue((Long) api[7] > 0);
            long start = (Long) api[8];
            long backendStart = (Long) api[9];
            long backendEnd = (Long) api[10];
            assertTrue(start > 0 && start <= backendStart && backendStart <= backendEnd);
            assertTrue((Long) api[11] >= backendEnd - backendStart);
        }
        assertEquals("AcceptedSettlementInProcess", events.get(3).getPayloadData()[13]);

        List<Event> accountEvents = events(accountConsentId);
        assertEquals(Arrays.asList(accountConsentId, null, "tpp", "client", null, "AwaitingAuthorisation",
                "accounts", false), payload(accountEvents.get(0)).subList(0, 8));
        assertEquals(120L, accountEvents.get(1).getPayloadData()[7]);
    }

    @Test
    void gatewayHandlersReportFundsConfirmationsAndOldPaymentSubmissions() throws Exception {
        String consentId = UUID.randomUUID().toString();
        exchange("/funds-confirmation-consents", null, "{\"Data\":{\"ConsentId\":\"" + consentId
                + "\",\"Status\":\"AwaitingAuthorisation\",\"DebtorAccount\":{\"Identification\":\"db\"}}}");
        String submissionId = UUID.randomUUID().toString();
        exchange("/payment-submissions", null, "{\"Data\":{\"PaymentSubmissionId\":\"" + submissionId
                + "\",\"PaymentId\":\"p-1\",\"Status\":\"AcceptedSettlementInProcess\"}}");

        assertEquals(Arrays.asList("FundsConfirmationInputStream:1.0.0", "APIInputStream:1.0.0"),
                events(consentId).stream().map(Event::getStreamId).collect(Collectors.toList()));
        assertEquals("AwaitingAuthorisation", events(consentId).get(0).getPayloadData()[5]);
        Event submission = events(submissionId).get(0);
        assertEquals("PaymentInputStream:1.0.0", submission.getStreamId());
        assertEquals("/payment-submissions", submission.getPayloadData()[7]);
    }

    @Test
    void nothingIsReportedWhileReportingIsDisabled() throws Exception {
        Map<String, Object> configuration = UKSpecConfigParser.getInstance().getConfiguration();
        String consentId = UUID.randomUUID().toString();
        configuration.put("BIServer.MIReporting.Enabled", "false");
        try {
            AccountRequest account = new AccountRequest();
            account.setConsentId(consentId);
            host.service(OBReportingDataService.class).publishAccountsDataToAnalytics(account);
            MessageContext messageContext = exchange("/account-access-consents", null,
                    "{\"Data\":{\"ConsentId\":\"" + consentId + "\",\"Status\":\"AwaitingAuthorisation\"}}");
            authenticate(context(consentId, "openid accounts"), "AuthenticationSuccessful");

            assertEquals(0, events(consentId).size());
            assertNull(messageContext.getProperty("request.execution.start.time"));
        } finally {
            configuration.put("BIServer.MIReporting.Enabled", "true");
        }
    }

    @Test
    void authenticationDataRetrieverReportsTheUserClientAndRequestType() throws Exception {
        String consentId = UUID.randomUUID().toString();
        AuthenticationContext context = context(consentId, "openid accounts");
        AuthenticatedUser user = new AuthenticatedUser();
        user.setAuthenticatedSubjectIdentifier("alice@carbon.super");
        context.setLastAuthenticatedUser(user);

        authenticate(context, "AuthenticationSuccessful");

        List<Event> events = events(consentId);
        assertEquals("AuthenticationInputStream:1.0.0", events.get(0).getStreamId());
        assertEquals(Arrays.asList(consentId, "alice@carbon.super", "BasicAuthenticator", "AuthenticationSuccessful",
                "accounts", "Redirect", null), payload(events.get(0)).subList(0, 7));
    }

    @Test
    void authenticationDataRetrieverReadsEachStatusFromItsSource() throws Exception {
        String consentId = UUID.randomUUID().toString();
        // An attempt reads the request object from the servlet request; the first known scope wins.
        AuthenticationContext attempted = new AuthenticationContext();
        attempted.addParameter("HttpServletRequest", new TransientObjectWrapper<>(new AuthenticationFrameworkWrapper(
                Collections.singletonMap("request", requestObject(consentId, "openid payments accounts")))));
        authenticate(attempted, "AuthenticationAttempted");
        // A failure names the user of the authenticatedUser parameter, else the last failed one.
        AuthenticationContext failed = context(consentId, "openid");
        AuthenticatedUser failedUser = new AuthenticatedUser();
        failedUser.setUserName("bob");
        failed.addParameter("lastLoginFailedUser", failedUser);
        authenticate(failed, "AuthenticationFailed");
        AuthenticatedUser user = new AuthenticatedUser();
        user.setUserName("carol");
        failed.addParameter("authenticatedUser", user);
        authenticate(failed, "AuthenticationFailed");

        List<Event> events = events(consentId);
        assertEquals(Arrays.asList(consentId, "", null, "AuthenticationAttempted", "payments"),
                payload(events.get(0)).subList(0, 5));
        assertEquals(Arrays.asList(consentId, "bob", "BasicAuthenticator", "AuthenticationFailed", null),
                payload(events.get(1)).subList(0, 5));
        assertEquals("carol", events.get(2).getPayloadData()[1]);
    }

    /**
     * Runs a request and its back end's response through the latency and publisher handlers, as
     * the gateway does for an API that engages them.
     */
    private static MessageContext exchange(String resource, String contentLength, String responseJson)
            throws Exception {
        MessageContext messageContext = host.gateway().messageContext(new Gateway.Request("POST",
                "/open-banking/v3.1" + resource).header("User-Agent", "tpp-agent")
                .property("API_ELECTED_RESOURCE", resource).property("api.ut.userName", "tpp")
                .property("api.ut.consumerKey", "client").property("api.ut.api", "OpenBankingAPI"));
        APIInvocationLatencyStatsHandler latency = new APIInvocationLatencyStatsHandler();
        APIInvocationDataPublisher publisher = new APIInvocationDataPublisher();
        host.gateway().run(latency, messageContext, true);
        host.gateway().run(publisher, messageContext, true);
        // The back end answers.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", "application/json");
        if (contentLength != null) {
            headers.put("Content-Length", contentLength);
        }
        host.gateway().respond(messageContext, 201, headers, responseJson);
        ((Axis2MessageContext) messageContext).getAxis2MessageContext().setProperty("HTTP_REASON_PHRASE", "Created");
        host.gateway().run(latency, messageContext, false);
        host.gateway().run(publisher, messageContext, false);
        return messageContext;
    }

    private static AuthenticationContext context(String consentId, String scope) {
        AuthenticationContext context = new AuthenticationContext();
        context.setQueryParams("client_id=client&scope=" + scope.replace(" ", "+") + "&request="
                + requestObject(consentId, scope));
        context.setCurrentAuthenticator("BasicAuthenticator");
        return context;
    }

    private static String requestObject(String consentId, String scope) {
        Base64 base64 = new Base64(true);
        String body = "{\"scope\":\"" + scope + "\",\"claims\":{\"id_token\":{\"openbanking_intent_id\":{\"value\":\""
                + consentId + "\"}}}}";
        return base64.encodeToString("{\"alg\":\"PS256\"}".getBytes(StandardCharsets.UTF_8)).trim() + "."
                + base64.encodeToString(body.getBytes(StandardCharsets.UTF_8)).trim() + ".c2ln";
    }

    private static void authenticate(AuthenticationContext context, String status) throws Exception {
        ((AuthenticationDataRetrieverService) host.jsFunction("authenticationDataExtractor"))
                .authenticationDataExtractor(new JsAuthenticationContext(context), status);
    }

    private static List<Event> events(String id) {
        return DataPublisher.getPublishedEvents().stream()
                .filter(event -> Arrays.asList(event.getPayloadData()).contains(id)).collect(Collectors.toList());
    }

    private static List<Object> payload(Event event) {
        return Arrays.asList(event.getPayloadData());
    }
}
