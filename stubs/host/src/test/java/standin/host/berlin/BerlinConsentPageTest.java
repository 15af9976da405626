package standin.host.berlin;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBodyAccount;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBodyInstructedAmount;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PermissionEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.host.servers.BankAccountsServer;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 002_impl for Berlin (run with Berlin deployed), through the start's consent page.
 */
class BerlinConsentPageTest {

    private static final String IBAN1 = "DE02100100109307118603";
    private static final String IBAN2 = "DE89370400440532013000";
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    private static JSONObject show(String psu, String tpp, String scopes, boolean shown) {
        JSONObject page = new JSONObject();
        assertEquals(shown, host.consentPage().show(new ConsentData(psu, tpp, scopes, "sp-app", "Berlin", null),
                page), String.valueOf(page));
        return page;
    }

    @Test
    void accountConsentIsShownAndThePsusIbanListsAreStoredOnApproval() throws Exception {
        String tpp = uuid();
        String psu = uuid();
        BankAccountsServer.start().sharableAccounts(psu,
                "{\"accounts\":[{\"iban\":\"" + IBAN1 + "\"},{\"iban\":\"" + IBAN2 + "\"}]}");
        AccountConsentRequest request = new AccountConsentRequest();
        request.setAccountConsent(new Gson().fromJson("{\"accounts\":[{\"iban\":\"" + IBAN1 + "\"}],"
                + "\"balances\":[{\"iban\":\"" + IBAN1 + "\"}],\"transactions\":[],\"recurringIndicator\":true,"
                + "\"validUntil\":\"" + LocalDate.now().plusDays(30) + "\",\"frequencyPerDay\":4,"
                + "\"combinedServiceIndicator\":false}", AccountConsent.class));
        request.setTPPUniqueId(tpp);
        request.setPSUId(psu);
        request.setXRequestId(uuid());
        request.setPermissions(PermissionEnum.DEFAULT);
        AccountsConsentMgtService accounts = host.service(AccountsConsentMgtService.class);
        String consentId = accounts.storeAccountConsent(request).getConsentId();

        JSONObject page = show(psu, tpp, "openid ais:" + consentId, true);
        assertEquals(consentId, page.get("consent_id"));
        assertEquals("accounts", page.get("type"));
        // Named balances and accounts are fixed; the PSU picks the transaction accounts from the bank's.
        List<Map<String, Object>> groups = (List<Map<String, Object>>) page.get("accounts");
        assertEquals(Arrays.asList("static-balance", "select-transaction", "static-account"),
                Arrays.asList(groups.get(0).get("accountType"), groups.get(1).get("accountType"),
                        groups.get(2).get("accountType")));
        assertEquals(Arrays.asList(IBAN1, IBAN2), groups.get(1).get("accountNumbers"));

        Map<String, String> consentMetadata = new HashMap<>();
        consentMetadata.put("clientId", tpp);
        Map<String, Object> form = new HashMap<>();
        form.put("permission", "Default");
        form.put("allAccountsList", Arrays.asList(IBAN1, IBAN2));
        form.put("accountsList", Arrays.asList(IBAN1));
        form.put("balancesList", Arrays.asList(IBAN1));
        form.put("transactionsList", Arrays.asList(IBAN2));
        form.put("tppId", tpp);
        assertTrue(host.consentPage().decide(new ConsentPersistData(consentId, psu, "accounts", "Berlin",
                "approve", consentMetadata), form));
        UserAccountConsent stored = accounts.getAccessAccountLists(consentId, tpp);
        assertEquals(Arrays.asList(IBAN1), stored.getBalancesIBANS());
        assertEquals(Arrays.asList(IBAN2), stored.getTransactionsIBANS());
        assertTrue(stored.getAccountsIBANS().containsAll(Arrays.asList(IBAN1, IBAN2)));
        assertEquals("valid", accounts.getAccountTransactionStatus(new AccountConsentIdentifier(consentId, tpp,
                null)));

        // The consent is another PSU's.
        assertFalse(((String) show(uuid(), tpp, "openid ais:" + consentId, false).get("isError")).isEmpty());

        // A denied consent is rejected.
        request.setXRequestId(uuid());
        String deniedId = accounts.storeAccountConsent(request).getConsentId();
        assertTrue(host.consentPage().decide(new ConsentPersistData(deniedId, psu, "accounts", "Berlin",
                "deny", consentMetadata), form));
        assertEquals("rejected", accounts.getAccountTransactionStatus(new AccountConsentIdentifier(deniedId, tpp,
                null)));

        // Named accounts give account access without the list of all accounts.
        request.setXRequestId(uuid());
        String namedId = accounts.storeAccountConsent(request).getConsentId();
        form.remove("allAccountsList");
        assertTrue(host.consentPage().decide(new ConsentPersistData(namedId, psu, "accounts", "Berlin",
                "approve", consentMetadata), form));
        assertTrue(accounts.getAccessAccountLists(namedId, tpp).getAccountsIBANS().contains(IBAN1));
    }

    private static PaymentInitiationRequestBody payment(String amount, String creditor) {
        PaymentInitiationRequestBodyInstructedAmount instructedAmount = new PaymentInitiationRequestBodyInstructedAmount();
        instructedAmount.setContent(new BigDecimal(amount));
        instructedAmount.setCurrency("EUR");
        PaymentInitiationRequestBodyAccount debtor = new PaymentInitiationRequestBodyAccount();
        debtor.setIban(IBAN1);
        PaymentInitiationRequestBodyAccount creditorAccount = new PaymentInitiationRequestBodyAccount();
        creditorAccount.setIban(IBAN2);
        PaymentInitiationRequestBody body = new PaymentInitiationRequestBody();
        body.setInstructedAmount(instructedAmount);
        body.setDebtorAccount(debtor);
        body.setCreditorAccount(creditorAccount);
        body.setCreditorName(creditor);
        return body;
    }

    @Test
    void paymentConsentIsShownWithEachPaymentOfABulk() throws Exception {
        String tpp = uuid();
        String psu = uuid();
        PaymentsConsentMgtService payments = host.service(PaymentsConsentMgtService.class);
        String paymentId = payments.initiatePaymentConsentRequest(List.of(payment("12.50", "Merchant")), "payments",
                "sepa-credit-transfers", tpp, uuid(), psu, null, null, null).getPaymentId();

        JSONObject page = show(psu, tpp, "openid pis:" + paymentId, true);
        Map<String, Object> transactionData = (Map<String, Object>) page.get("transactionData");
        assertEquals("payment", transactionData.get("type"));
        List<JSONArray> shown = (List<JSONArray>) transactionData.get("paymentInitiationData");
        assertEquals("Instructed Amount : 12.50", shown.get(0).get(0));
        assertEquals("Creditor Name : Merchant", shown.get(0).get(3));

        String bulkId = payments.initiatePaymentConsentRequest(List.of(payment("1.00", "A"), payment("2.00", "B")),
                "bulk-payments", "sepa-credit-transfers", tpp, uuid(), psu, null, null, null).getPaymentId();
        transactionData = (Map<String, Object>) show(psu, tpp, "openid pis:" + bulkId, true).get("transactionData");
        assertEquals("bulk payments", transactionData.get("type"));
        shown = (List<JSONArray>) transactionData.get("paymentInitiationData");
        assertEquals("Instructed Amount : 2.00", shown.get(1).get(0));
    }
}
