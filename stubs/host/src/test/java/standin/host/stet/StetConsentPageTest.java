package standin.host.stet;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence.ConsentStoreInitializer;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.PaymentsConsentMgtService;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.host.servers.BankAccountsServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job of 002_impl for STET (run with STET deployed), through the start's consent page: the payment
 * request is shown and the PSU's accept or reject stored.
 */
class StetConsentPageTest {

    private static final String IBAN = "FR7630006000011234567890189";

    private static String id() {
        return UUID.randomUUID().toString();
    }

    private static boolean show(Host host, String psu, String client, String resourceId, JSONObject page) {
        ConsentData consentData = new ConsentData(psu, client, "openid pisp", "sp-app", "STET", null);
        consentData.setConsentId(resourceId);
        return host.consentPage().show(consentData, page);
    }

    private static String decide(Host host, String psu, String client, String resourceId, String approval)
            throws Exception {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("clientId", client);
        Map<String, Object> form = new HashMap<>();
        form.put("account_id", IBAN);
        assertTrue(host.consentPage().decide(new ConsentPersistData(resourceId, psu, "payments", "STET", approval,
                metadata), form));
        return host.service(PaymentsConsentMgtService.class).getPaymentRequestById(resourceId, client)
                .getRequestBody().getPaymentInformationStatus().toString();
    }

    @Test
    void paymentRequestIsShownAndThePsusAcceptOrRejectStored() throws Exception {
        Host host = Host.start();
        String psu = id();
        String client = id();
        BankAccountsServer.start().sharableAccounts(psu, "[\"" + IBAN + "\"]");
        String accepted = create(client);
        String rejected = create(client);

        JSONObject page = new JSONObject();
        assertTrue(show(host, psu, client, accepted, page), String.valueOf(page));
        assertEquals("payments", page.get("type"));
        assertEquals("[\"" + IBAN + "\"]", page.get("accounts"));
        String shown = (String) ((Map<String, Object>) page.get("transactionData")).get("paymentRequest");
        assertTrue(shown.contains("\"amount\":\"12.25\""), shown);

        assertEquals("ACCP", decide(host, psu, client, accepted, "ACCP"));
        assertEquals("RJCT", decide(host, psu, client, rejected, "RJCT"));
        // A request the PSU has decided on is not shown again.
        assertEquals(false, show(host, psu, client, accepted, new JSONObject()));
    }

    private static String create(String client) throws Exception {
        PaymentInitiationRequestBody request = new Gson().fromJson("{\"supplementaryData\":{\"successfulReportUrl\":"
                + "\"https://tpp/ok\"},\"creditTransferTransaction\":[{\"paymentId\":"
                + "{\"endToEndId\":\"" + id().substring(0, 8) + "\"},\"instructedAmount\":{\"currency\":\"EUR\",\"amount\":\"12.25\"}}]}",
                PaymentInitiationRequestBody.class);
        return ConsentStoreInitializer.initializePaymentsConsentDAO().storeConsentRequest(request, id(), client)
                .getRequestBody().getResourceId();
    }
}
