package standin.host;

import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountRisk;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Authorisation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.CreditorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.InstructedAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Risk;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentPayloadValidator;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wso2.carbon.databridge.agent.DataPublisher;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.ServiceProviderProperty;
import org.wso2.carbon.identity.oauth2.util.OAuth2Util;
import standin.host.servers.BankAccountsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 002_impl for the UK, run through the start's consent page: the retrieval steps show a
 * consent of 013, the persist steps store the user's decision.
 */
class ConsentPageTest {

    private static Host host;
    private static BankAccountsServer bank;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        bank = BankAccountsServer.start();
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * A signed request object asking for the consent as openbanking_intent_id.
     */
    static String requestObject(String clientId, String consentId) throws Exception {
        Map<String, Object> intent = new HashMap<>();
        intent.put("value", consentId);
        intent.put("essential", true);
        Map<String, Object> idToken = new HashMap<>();
        idToken.put("openbanking_intent_id", intent);
        Map<String, Object> claims = new HashMap<>();
        claims.put("id_token", idToken);
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
                new JWTClaimsSet.Builder().claim("client_id", clientId).claim("claims", claims).build());
        jwt.sign(new MACSigner(new byte[32]));
        return jwt.serialize();
    }

    /**
     * Shows the page for the consent to the user.
     */
    static JSONObject show(String userId, String clientId, String scopes, String consentId, boolean shown)
            throws Exception {
        JSONObject page = new JSONObject();
        assertEquals(shown, host.consentPage().show(new ConsentData(userId, clientId, scopes, "sp-app", "UK",
                requestObject(clientId, consentId)), page), String.valueOf(page));
        return page;
    }

    /**
     * The user's decision, with the form's values.
     */
    static boolean decide(String consentId, String userId, String clientId, String type, String approval,
                          Map<String, String> consentMetadata, Object... form) {
        Map<String, String> metadata = new HashMap<>(consentMetadata);
        metadata.put("clientId", clientId);
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < form.length; i += 2) {
            values.put((String) form[i], form[i + 1]);
        }
        return host.consentPage().decide(new ConsentPersistData(consentId, userId, type, "UK", approval, metadata),
                values);
    }

    static Map<String, Object> transactionData(JSONObject page) {
        return (Map<String, Object>) page.get("transactionData");
    }

    static String accountConsent(String clientId) throws Exception {
        AccountData data = new AccountData();
        data.setPermissions(Arrays.asList(PermissionsEnum.READACCOUNTSBASIC));
        data.setExpirationDateTime("2099-01-01T00:00:00+00:00");
        AccountConsentRequest request = new AccountConsentRequest();
        request.setAccountData(data);
        request.setRisk(new AccountRisk());
        return host.service(AccountsConsentMgtService.class).initiateConsentRequest(request, clientId, "UK300")
                .getAccountResponseData().getAccountRequestId();
    }

    static String paymentConsent(String clientId, String debtorAccount, String authorisationType)
            throws Exception {
        InstructedAmount amount = new InstructedAmount();
        amount.setAmount("10.00");
        amount.setCurrency("GBP");
        CreditorAccount creditor = new CreditorAccount();
        creditor.setSchemeName("UK.OBIE.SortCodeAccountNumber");
        creditor.setIdentification("40400412345678");
        creditor.setName("Shop");
        Initiation initiation = new Initiation();
        initiation.setInstructionIdentification("instruction-1");
        initiation.setEndToEndIdentification("e2e-1");
        initiation.setInstructedAmount(amount);
        initiation.setCreditorAccount(creditor);
        if (debtorAccount != null) {
            DebtorAccount debtor = new DebtorAccount();
            debtor.setSchemeName("UK.OBIE.SortCodeAccountNumber");
            debtor.setIdentification(debtorAccount);
            initiation.setDebtorAccount(debtor);
        }
        ResponseData data = new ResponseData();
        data.setInitiation(initiation);
        if (authorisationType != null) {
            Authorisation authorisation = new Authorisation();
            authorisation.setAuthorisationType(authorisationType);
            data.setAuthorisation(authorisation);
        }
        PaymentConsentRequest request = new PaymentConsentRequest();
        request.setData(data);
        request.setRisk(new Risk());
        request.setPaymentType("domestic-payment-consents");
        Map<String, String> metadata = new HashMap<>();
        metadata.put("paymentType", "domestic-payment-consents");
        return host.service(PaymentsConsentMgtService.class).initiateConsentRequest(request, clientId, id(),
                "UK300", "AwaitingAuthorisation", metadata, new PaymentPayloadValidator()).getData().getPaymentId();
    }

    static String paymentStatus(String consentId, String clientId) throws Exception {
        return host.service(PaymentsConsentMgtService.class).getPaymentConsentRequest(consentId, clientId).getData()
                .getStatus().toString();
    }

    @Test
    void accountConsentIsShownWithTheUsersAccountsAndAuthorisedReauthorisedOrRejected() throws Exception {
        String clientId = id();
        String userId = id();
        host.addUser(userId);
        ServiceProvider application = new ServiceProvider();
        application.setSpProperties(new ServiceProviderProperty[]{
                new ServiceProviderProperty("software_client_name", "Shop"),
                new ServiceProviderProperty("org_name", "Acme")});
        // In WSO2 Identity Server, OAuth2Util has no public static map of OAuth applications. Here
        // the test registers the service provider directly in a static map of this stub, keyed by
        // client id.
        OAuth2Util.OAUTH_APPLICATIONS.put(clientId, application);
        bank.sharableAccounts(userId, "{\"data\":[{\"account_id\":\"acc-1\",\"display_name\":\"Current\"},"
                + "{\"account_id\":\"acc-2\",\"display_name\":\"Savings\"}]}");
        AccountsConsentMgtService accounts = host.service(AccountsConsentMgtService.class);
        String consentId = accountConsent(clientId);

        JSONObject page = show(userId, clientId, "openid accounts", consentId, true);
        assertEquals(consentId, page.get("consent_id"));
        assertEquals("accounts", page.get("type"));
        assertEquals("Shop by Acme", page.get("application"));
        assertEquals(2, ((JSONArray) page.get("accounts")).size());
        assertEquals(Arrays.asList("ReadAccountsBasic"), transactionData(page).get("Permissions"));
        assertEquals(false, transactionData(page).get("isReauthorization"));

        assertTrue(decide(consentId, userId, clientId, "accounts", "approve", new HashMap<>(),
                "accountSet", new ArrayList<>(Arrays.asList("acc-1", "default")), "isReauthorization", false));
        assertEquals(AccountStatusEnum.AUTHORISED,
                accounts.getAccountConsents(consentId, clientId).getAccountResponseData().getStatus());
        assertEquals(Arrays.asList("acc-1"), accounts.getAccountConsents(consentId, clientId).getAccountIds());

        // Authorised again: the accounts chosen before are named, and the new choice replaces them.
        page = show(userId, clientId, "openid accounts", consentId, true);
        assertEquals(true, transactionData(page).get("isReauthorization"));
        assertEquals(Arrays.asList("Current"), page.get("reAuthSelectedDisplayNames"));
        assertTrue(decide(consentId, userId, clientId, "accounts", "approve", new HashMap<>(),
                "accountSet", new ArrayList<>(Arrays.asList("acc-2")), "isReauthorization", true));
        assertEquals(Arrays.asList("acc-2"), accounts.getUserAccountConsentByConsentId(consentId).getAccountIds());

        String denied = accountConsent(clientId);
        show(userId, clientId, "openid accounts", denied, true);
        assertTrue(decide(denied, userId, clientId, "accounts", "deny", new HashMap<>(),
                "accountSet", new ArrayList<>(Arrays.asList("acc-1")), "isReauthorization", false));
        assertEquals(AccountStatusEnum.REJECTED,
                accounts.getAccountConsents(denied, clientId).getAccountResponseData().getStatus());
    }

    @Test
    void paymentConsentIsShownWithItsDebtorAccountAndItsStatusFollowsTheVersion() throws Exception {
        String clientId = id();
        String userId = id();
        bank.payableAccounts(userId, "{\"data\":[{\"account_id\":\"30080012345678\",\"display_name\":\"Current\","
                + "\"authorizationMethod\":\"single\"}]}");
        String consentId = paymentConsent(clientId, "30080012345678", null);

        JSONObject page = show(userId, clientId, "openid payments", consentId, true);
        assertEquals("payments", page.get("type"));
        assertEquals("30080012345678", page.get("debtor_account"));
        assertEquals("10.00", transactionData(page).get("Instructed Amount"));
        assertTrue(decide(consentId, userId, clientId, "payments", "approve", new HashMap<>(),
                "account_id", "30080012345678", "version", "UK300"));
        assertEquals("Authorised", paymentStatus(consentId, clientId));

        String earlierVersion = paymentConsent(clientId, null, null);
        assertTrue(decide(earlierVersion, userId, clientId, "payments", "approve", new HashMap<>(),
                "account_id", "30080012345678", "version", "UK200"));
        assertEquals("AcceptedCustomerProfile", paymentStatus(earlierVersion, clientId));
        String denied = paymentConsent(clientId, null, null);
        assertTrue(decide(denied, userId, clientId, "payments", "deny", new HashMap<>(),
                "account_id", "30080012345678", "version", "UK300"));
        assertEquals("Rejected", paymentStatus(denied, clientId));

        // A debtor account that is not one of the user's payable accounts is not shown.
        String otherDebtor = paymentConsent(clientId, "11111111111111", null);
        show(userId, clientId, "openid payments", otherDebtor, false);
    }

    @Test
    void fundsConfirmationConsentIsShownAndAuthorisedOrRejected() throws Exception {
        String clientId = id();
        String userId = id();
        DebtorAccount debtor = new DebtorAccount();
        debtor.setSchemeName("UK.OBIE.SortCodeAccountNumber");
        debtor.setIdentification("30080012345678");
        FundsConfirmationData data = new FundsConfirmationData();
        data.setDebtorAccount(debtor);
        data.setExpirationDateTime("2099-01-01T00:00:00+00:00");
        FundsConfirmationConsentRequest request = new FundsConfirmationConsentRequest();
        request.setData(data);
        FundsConfirmationConsentMgtService funds = host.service(FundsConfirmationConsentMgtService.class);
        String consentId = funds.initiateConsentRequest(request, clientId, "UK300").getData().getConsentId();

        JSONObject page = show(userId, clientId, "openid fundsconfirmations", consentId, true);
        assertEquals("fundsconfirmations", page.get("type"));
        assertEquals("30080012345678", transactionData(page).get("Identification"));
        assertTrue(decide(consentId, userId, clientId, "fundsconfirmations", "approve", new HashMap<>(),
                "account_id", "30080012345678", "isReauthorization", false));
        assertEquals("Authorised", funds.getConsentByConsentId(consentId, clientId).getData().getStatus()
                .toString());

        String denied = funds.initiateConsentRequest(request, clientId, "UK300").getData().getConsentId();
        assertTrue(decide(denied, userId, clientId, "fundsconfirmations", "deny", new HashMap<>(),
                "account_id", "30080012345678", "isReauthorization", false));
        assertEquals("Rejected", funds.getConsentByConsentId(denied, clientId).getData().getStatus().toString());
    }

    @Test
    void paymentFromAnAccountWithSeveralAuthorisersStartsASessionAndRecordsEachDecision() throws Exception {
        String clientId = id();
        String alice = id();
        String bob = id();
        String accounts = "{\"data\":[{\"account_id\":\"30080012345678\",\"display_name\":\"Joint\","
                + "\"authorizationMethod\":\"multiple\",\"authorizationUsers\":[{\"user_id\":\"" + alice + "\"},"
                + "{\"user_id\":\"" + bob + "\"}]}]}";
        bank.payableAccounts(alice, accounts);
        bank.payableAccounts(bob, accounts);
        String consentId = paymentConsent(clientId, null, "Any");

        JSONObject page = show(alice, clientId, "openid payments", consentId, true);
        Map<String, String> multiAuth = new HashMap<>();
        multiAuth.put("multiAuthType", (String) transactionData(page).get("MultiAuthType"));
        multiAuth.put("multiAuthExpiry", (String) transactionData(page).get("MultiAuthExpiry"));
        assertTrue(decide(consentId, alice, clientId, "payments", "approve", multiAuth,
                "account_id", "30080012345678", "version", "UK300"));

        MultipleAuthorizationMgtService sessions = host.service(MultipleAuthorizationMgtService.class);
        MultipleAuthorizationData session = sessions.getMultipleAuthorizationByConsentId(consentId);
        assertEquals("30080012345678", session.getSelectedAccount());
        assertEquals("APPROVED", session.getUsers().get(alice).getStatus());
        assertEquals("PENDING", session.getUsers().get(bob).getStatus());
        // The consent itself waits for the session, not for one user.
        assertEquals("AwaitingAuthorisation", paymentStatus(consentId, clientId));

        page = show(bob, clientId, "openid payments", consentId, true);
        assertEquals("30080012345678", page.get("selected_account"));
        assertTrue(decide(consentId, bob, clientId, "payments", "deny", multiAuth,
                "account_id", "30080012345678", "version", "UK300"));
        assertEquals("REJECTED", sessions.getMultipleAuthorizationByConsentId(consentId).getUsers().get(bob)
                .getStatus());

        // Someone who is not one of the authorisers can't decide.
        assertFalse(decide(consentId, id(), clientId, "payments", "approve", multiAuth,
                "account_id", "30080012345678", "version", "UK300"));
    }

    @Test
    void reportingStepsPublishTheAuthorisationRequiredAndDecisionEvents() throws Exception {
        String clientId = id();
        String userId = id();
        bank.sharableAccounts(userId, "{\"data\":[{\"account_id\":\"acc-1\",\"display_name\":\"Current\"}]}");
        String consentId = accountConsent(clientId);

        show(userId, clientId, "openid accounts", consentId, true);
        decide(consentId, userId, clientId, "accounts", "approve", new HashMap<>(),
                "accountSet", new ArrayList<>(Arrays.asList("acc-1")), "isReauthorization", false);

        List<Object[]> events = new ArrayList<>();
        // The WSO2 data bridge DataPublisher sends events to a receiver and offers no way to read
        // them back. This stub gives the events it received through a static getPublishedEvents
        // call. Slot 0 of each payload is compared with this test's consent id, so only this
        // test's events are kept.
        DataPublisher.getPublishedEvents().stream().filter(event -> consentId.equals(event.getPayloadData()[0]))
                .forEach(event -> events.add(event.getPayloadData()));
        assertEquals(2, events.size());
        assertEquals("AuthorisationRequired", events.get(0)[5]);
        assertEquals(false, events.get(0)[7]);
        assertEquals("approve", events.get(1)[5]);
        assertEquals("acc-1", events.get(1)[4]);
        assertEquals(clientId, events.get(1)[3]);
    }

    @Test
    void pageIsNotShownForAnotherClientsConsentMixedScopesNoConsentIdOrAUserWithoutAccounts() throws Exception {
        String clientId = id();
        String userId = id();
        bank.sharableAccounts(userId, "{\"data\":[]}");
        String consentId = accountConsent(clientId);

        assertEquals("FORBIDDEN", show(userId, id(), "openid accounts", consentId, false).get("isError"));
        assertNull(show(userId, clientId, "openid accounts payments", consentId, false).get("type"));
        assertEquals("Consent id not found in the request object",
                show(userId, clientId, "openid accounts", null, false).get("isError"));
        // The bank knows no accounts of this user.
        show(id(), clientId, "openid accounts", consentId, false);
    }
}
