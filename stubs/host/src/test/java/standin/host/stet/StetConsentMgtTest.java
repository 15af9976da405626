package standin.host.stet;

import com.google.gson.Gson;
import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.InvalidPayloadException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.AccountsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.PaymentsConsentDAO;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.util.AccountsUtil;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBodyCreditTransferTransaction;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence.ConsentStoreInitializer;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.validation.service.impl.ConsentValidationServiceImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 004_v140 (STET consent management), run from the start with STET deployed.
 */
class StetConsentMgtTest {

    private static Host host;
    private static PaymentsConsentDAO payments;
    private static AccountsConsentDAO accounts;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        payments = ConsentStoreInitializer.initializePaymentsConsentDAO();
        accounts = ConsentStoreInitializer.initializeAccountsConsentDAO();
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /** A payment request as a TPP sends it, with one instruction per end-to-end id. */
    private static PaymentInitiationRequestBody request(String status, String... endToEndIds) {
        String instructions = Arrays.stream(endToEndIds).map(e -> "{\"paymentId\":{\"endToEndId\":\"" + e
                + "\"},\"instructedAmount\":{\"currency\":\"EUR\",\"amount\":\"12.25\"}}")
                .collect(Collectors.joining(","));
        return new Gson().fromJson("{\"paymentInformationStatus\":" + (status == null ? null : "\"" + status + "\"")
                + ",\"supplementaryData\":{\"successfulReportUrl\":\"https://tpp/ok\"},"
                + "\"creditTransferTransaction\":[" + instructions + "]}", PaymentInitiationRequestBody.class);
    }

    private static String create(String client, String... endToEndIds) throws ConsentMgtException {
        return payments.storeConsentRequest(request(null, endToEndIds), id(), client).getRequestBody()
                .getResourceId();
    }

    private static PaymentRequestBody get(String resourceId, String client) throws ConsentMgtException {
        return host.service(PaymentsConsentMgtService.class).getPaymentRequestById(resourceId, client)
                .getRequestBody();
    }

    /** Instruction statuses, with their reasons where there is one. */
    private static List<String> instructions(PaymentRequestBody body) {
        List<String> result = new ArrayList<>();
        for (PaymentRequestBodyCreditTransferTransaction instruction : body.getCreditTransferTransaction()) {
            result.add(instruction.getPaymentId().getEndToEndId() + " " + instruction.getTransactionStatus()
                    + (instruction.getStatusReasonInformation() == null ? ""
                    : " " + instruction.getStatusReasonInformation()));
        }
        return result;
    }

    private static void cancel(String resourceId, String client, String status, String... ids)
            throws ConsentMgtException {
        payments.revokeConsentRequest(request(status, "e1", "e2"), resourceId, id(), client,
                new ArrayList<>(Arrays.asList(ids)));
    }

    private static AdvancedPaymentConsent decision(String resourceId, String status) {
        AdvancedPaymentConsent consent = new AdvancedPaymentConsent();
        consent.setUserId("psu@carbon.super");
        consent.setDebtorAccount("FR7630006000011234567890189");
        consent.setPaymentRequestId(resourceId);
        consent.setStatus(status);
        return consent;
    }

    @Test
    void paymentRequestIsCreatedAndReadBackByItsClientOnly() throws Exception {
        String client = id();
        String resourceId = create(client, "e1", "e2");

        PaymentRequestBody stored = get(resourceId, client);
        assertEquals("RCVD", stored.getPaymentInformationStatus().toString());
        assertEquals(Arrays.asList("e1 PDNG", "e2 PDNG"), instructions(stored));
        assertEquals("https://tpp/ok", stored.getSupplementaryData().getSuccessfulReportUrl());
        assertTrue(host.service(PaymentsConsentMgtService.class).getPaymentRequestById(resourceId, id()).isError());
    }

    @Test
    void duplicateRequestIdAndEndToEndIdAreRefused() throws Exception {
        String xRequestId = id();
        payments.storeConsentRequest(request(null, "e1"), xRequestId, id());
        ConsentMgtException duplicate = assertThrows(ConsentMgtException.class,
                () -> payments.storeConsentRequest(request(null, "e1"), xRequestId, id()));
        assertEquals("Duplicate X-Request-ID: " + xRequestId, duplicate.getMessage());
        assertThrows(InvalidPayloadException.class, () -> create(id(), "e1", "e1"));
    }

    @Test
    void failedInstructionInsertRollsTheRequestBack() throws Exception {
        // An end-to-end id is at most 35 characters; the insert fails and nothing is kept.
        String xRequestId = id();
        ConsentMgtException e = assertThrows(ConsentMgtException.class,
                () -> payments.storeConsentRequest(request(null, "e1", id()), xRequestId, id()));
        assertEquals("Error occurred while inserting payments instruction details.", e.getMessage());
        payments.storeConsentRequest(request(null, "e1"), xRequestId, id());
    }

    @Test
    void cancellingEachInstructionRejectsTheRequest() throws Exception {
        String client = id();
        String resourceId = create(client, "e1", "e2");

        cancel(resourceId, client, "RCVD", "e1");
        PaymentRequestBody stored = get(resourceId, client);
        assertEquals("RCVD", stored.getPaymentInformationStatus().toString());
        assertEquals(Arrays.asList("e1 RJCT DS02", "e2 PDNG"), instructions(stored));

        cancel(resourceId, client, "RCVD", "e2");
        assertEquals("RJCT", payments.getConsentStatus(resourceId));
    }

    @Test
    void cancellingAllRejectsTheRequestWithItsReason() throws Exception {
        String client = id();
        String resourceId = create(client, "e1", "e2");

        cancel(resourceId, client, "RJCT", "ALL");
        PaymentRequestBody stored = get(resourceId, client);
        assertEquals("RJCT", stored.getPaymentInformationStatus().toString());
        assertEquals("DS02", stored.getStatusReasonInformation().toString());
        assertEquals(Arrays.asList("e1 RJCT", "e2 RJCT"), instructions(stored));
        assertTrue(payments.revokeConsentRequest(request("RJCT"), resourceId, id(), id(),
                new ArrayList<>(Arrays.asList("ALL"))).isError());
    }

    @Test
    void psuAcceptanceSettlesTheInstructionsNotCancelled() throws Exception {
        String client = id();
        String resourceId = create(client, "e1", "e2");
        cancel(resourceId, client, "RCVD", "e1");

        host.service(PaymentsConsentMgtService.class).addUserConsent(decision(resourceId, "ACCP"));
        PaymentRequestBody stored = get(resourceId, client);
        assertEquals("ACCP", stored.getPaymentInformationStatus().toString());
        assertEquals(Arrays.asList("e1 RJCT DS02", "e2 ACSP"), instructions(stored));
    }

    @Test
    void psuRejectionRejectsTheRequestForTheCustomer() throws Exception {
        String client = id();
        String resourceId = create(client, "e1");

        host.service(PaymentsConsentMgtService.class).addUserConsent(decision(resourceId, "RJCT"));
        PaymentRequestBody stored = get(resourceId, client);
        assertEquals("RJCT", stored.getPaymentInformationStatus().toString());
        assertEquals("CUST", stored.getStatusReasonInformation().toString());
        assertEquals(Arrays.asList("e1 RJCT"), instructions(stored));
    }

    @Test
    void psuDecisionWithoutDebtorAccountIsRefused() throws Exception {
        AdvancedPaymentConsent consent = decision(create(id(), "e1"), "ACCP");
        consent.setDebtorAccount(null);
        assertThrows(ConsentMgtException.class,
                () -> host.service(PaymentsConsentMgtService.class).addUserConsent(consent));
    }

    private static void storeAccountConsent(String psu, String tpp, String json, boolean update)
            throws ConsentMgtException {
        AccountConsentRequest request = new AccountConsentRequest();
        request.setPsuId(psu);
        request.setTppUniqueId(tpp);
        request.setAccountConsent(AccountsUtil.fromJSONtoAccountConsent(json));
        if (update) {
            accounts.updateAccuntConsent(request);
        } else {
            accounts.storeAccountConsent(request);
        }
    }

    @Test
    void accountConsentIsStoredUpdatedAndReadByPsuAndTpp() throws Exception {
        String psu = id();
        String tpp = id();
        AccountsConsentMgtService service = host.service(AccountsConsentMgtService.class);
        storeAccountConsent(psu, tpp, "{\"balances\":[{\"iban\":\"FR01\"}],\"trustedBeneficiaries\":false}", false);
        assertEquals("FR01", service.getAccountConsent(new AccountConsentIdentifier(psu, tpp)).getBalances().get(0)
                .getIban());

        storeAccountConsent(psu, tpp, "{\"balances\":[],\"trustedBeneficiaries\":true}", true);
        assertTrue(service.getAccountConsent(new AccountConsentIdentifier(psu, tpp)).getTrustedBeneficiaries());
        assertNull(service.getAccountConsent(new AccountConsentIdentifier(psu, id())));
    }

    private static boolean valid(String psu, String tpp, String access, String account) throws ConsentMgtException {
        return ConsentValidationServiceImpl.getInstance().validateAccountRetrieval(
                new AccountConsentValidationRequest(tpp, psu, access, account)).isValidRequest();
    }

    @Test
    void accessIsValidatedByIban() throws Exception {
        String psu = id();
        String tpp = id();
        storeAccountConsent(psu, tpp, "{\"balances\":[{\"iban\":\"FR01\"}],\"transactions\":[{\"iban\":\"FR02\"}],"
                + "\"trustedBeneficiaries\":true}", false);

        assertTrue(valid(psu, tpp, "balances", "FR01"));
        assertFalse(valid(psu, tpp, "balances", "FR02"));
        assertTrue(valid(psu, tpp, "transactions", "FR02"));
        assertFalse(valid(psu, tpp, "transactions", "FR01"));
        assertTrue(valid(psu, tpp, "trusted-beneficiaries", null));
        assertFalse(valid(psu, tpp, "overdrafts", "FR01"));
    }

    @Test
    void accessIsValidatedByOtherIdentification() throws Exception {
        String psu = id();
        String tpp = id();
        storeAccountConsent(psu, tpp, "{\"balances\":[{\"other\":{\"identification\":\"12345\"}}],"
                + "\"transactions\":[],\"trustedBeneficiaries\":false}", false);
        Map<String, Object> settings = CommonConfigParser.getInstance().getConfiguration();
        Object referenceType = settings.put("STET.AccountReferenceType", "other");
        try {
            assertTrue(valid(psu, tpp, "balances", "12345"));
            assertFalse(valid(psu, tpp, "transactions", "12345"));
        } finally {
            settings.put("STET.AccountReferenceType", referenceType);
        }
    }
}
