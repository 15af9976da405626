package standin.host;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.CreditorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.CreditorAgent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAgent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FirstPaymentAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.InstructedAmount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PostalAddress;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ResponseData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Risk;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PaymentStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentPayloadValidator;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 013_consent, run from the start: payment consents and file payments.
 */
class UKPaymentConsentTest {

    static final String FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.08\"><CstmrCdtTrfInitn>\n"
            + "<GrpHdr><MsgId>MSG-1</MsgId><NbOfTxs>2</NbOfTxs><CtrlSum>30.50</CtrlSum></GrpHdr>\n"
            + "<PmtInf><CdtTrfTxInf><Amt><InstdAmt Ccy=\"GBP\">10.25</InstdAmt></Amt></CdtTrfTxInf>\n"
            + "<CdtTrfTxInf><Amt><InstdAmt Ccy=\"GBP\">20.25</InstdAmt></Amt></CdtTrfTxInf></PmtInf>\n"
            + "</CstmrCdtTrfInitn></Document>\n";

    private static PaymentsConsentMgtService service;

    @BeforeAll
    static void start() throws Exception {
        service = Host.start().service(PaymentsConsentMgtService.class);
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * A domestic payment of the amount to a sort-code account.
     */
    static PaymentConsentRequest domesticPayment(String amount) {
        InstructedAmount instructedAmount = new InstructedAmount();
        instructedAmount.setAmount(amount);
        instructedAmount.setCurrency("GBP");
        CreditorAccount creditorAccount = new CreditorAccount();
        creditorAccount.setSchemeName("UK.OBIE.SortCodeAccountNumber");
        creditorAccount.setIdentification("08080021325698");
        creditorAccount.setName("ACME Inc");
        Initiation initiation = new Initiation();
        initiation.setInstructionIdentification("ACME412");
        initiation.setEndToEndIdentification("FRESCO.21302.GFX.20");
        initiation.setLocalInstruments("UK.OBIE.FPS");
        initiation.setInstructedAmount(instructedAmount);
        initiation.setCreditorAccount(creditorAccount);
        Risk risk = new Risk();
        risk.setPaymentContextCode("PartyToParty");
        return request(initiation, risk, "domestic-payment-consents");
    }

    /**
     * A file payment whose initiation describes the file.
     */
    static PaymentConsentRequest filePayment(String file, String numberOfTransactions, String controlSum)
            throws Exception {
        Initiation initiation = new Initiation();
        initiation.setFileType("UK.OBIE.pain.001.001.08");
        initiation.setFileHash(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(file.getBytes(StandardCharsets.UTF_8))));
        initiation.setNumberOfTransactions(numberOfTransactions);
        initiation.setControlSum(new BigDecimal(controlSum));
        return request(initiation, null, "file-payment-consents");
    }

    private static PaymentConsentRequest request(Initiation initiation, Risk risk, String paymentType) {
        ResponseData data = new ResponseData();
        data.setInitiation(initiation);
        PaymentConsentRequest request = new PaymentConsentRequest();
        request.setData(data);
        request.setRisk(risk);
        request.setPaymentType(paymentType);
        return request;
    }

    /**
     * Creates a consent of the client in the status, with its payment type as metadata.
     */
    static PaymentSetUpResponse create(PaymentConsentRequest request, String clientId, String idempotencyKey,
                                       String status) throws ConsentMgtException {
        return service.initiateConsentRequest(request, clientId, idempotencyKey, "UK300", status,
                Collections.singletonMap("paymentType", request.getPaymentType()), new PaymentPayloadValidator());
    }

    /**
     * The user's authorisation of a payment consent from the debtor account.
     */
    static AdvancedPaymentConsent authorisation(String consentId, String userId, String debtorAccountId) {
        DebtorAccount debtorAccount = new DebtorAccount();
        debtorAccount.setSchemeName("SortCodeAccountNumber");
        debtorAccount.setIdentification(debtorAccountId);
        AdvancedPaymentConsent consent = new AdvancedPaymentConsent();
        consent.setPaymentId(consentId);
        consent.setApproval("Authorised");
        consent.setCollectionMethod("redirect");
        consent.setUserId(userId);
        consent.setDebtorAccount(debtorAccount);
        return consent;
    }

    @Test
    void domesticPaymentConsentIsCreatedRetriedGotAuthorisedAndConsumed() throws Exception {
        String clientId = id();
        String key = id();
        PaymentSetUpResponse created = create(domesticPayment("165.88"), clientId, key, "AwaitingAuthorisation");
        String consentId = created.getData().getPaymentId();
        assertEquals(PaymentStatusEnum.AWAITING_AUTHORIZATION, created.getData().getStatus());
        assertEquals("domestic-payment-consents/" + consentId, created.getLinks().getSelf());
        assertEquals("domestic-payment-consents", service.getInitiationPaymentType(consentId, "PISP"));

        // The same key and body give back the stored consent; the same key with another body is refused.
        assertEquals(consentId, create(domesticPayment("165.88"), clientId, key, "AwaitingAuthorisation")
                .getData().getPaymentId());
        assertNull(create(domesticPayment("999.99"), clientId, key, "AwaitingAuthorisation"));
        // A consent stored without metadata is kept as well.
        String bare = service.initiateConsentRequest(domesticPayment("1.00"), clientId, id(), "UK300",
                "AwaitingAuthorisation", Collections.emptyMap(), new PaymentPayloadValidator()).getData()
                .getPaymentId();
        assertFalse(service.getPaymentConsentRequest(bare, clientId).isError());

        PaymentSetUpResponse got = service.getPaymentConsentRequest(consentId, clientId);
        assertFalse(got.isError());
        assertEquals("165.88", got.getData().getInitiation().getInstructedAmount().getAmount());
        assertEquals("PartyToParty", got.getRisk().getPaymentContextCode());
        assertEquals("FORBIDDEN", service.getPaymentConsentRequest(consentId, id()).getErrorStatus());
        assertEquals("BAD_REQUEST", service.getPaymentConsentRequest(id(), clientId).getErrorStatus());

        String userId = id();
        service.addUserConsent(authorisation(consentId, userId, "acc-1"));
        assertEquals(PaymentStatusEnum.AUTHORIZED, service.getPaymentConsentRequest(consentId, clientId).getData()
                .getStatus());
        AdvancedPaymentConsent bound = service.getUserPaymentConsentByConsentId(consentId);
        assertEquals(userId, bound.getUserId());
        assertEquals("acc-1", bound.getDebtorAccount().getIdentification());
        // An authorised consent isn't authorised again.
        assertThrows(ConsentMgtException.class, () -> service.addUserConsent(authorisation(consentId, userId,
                "acc-2")));

        assertTrue(service.updateConsentStatus(consentId, "Consumed"));
        assertFalse(service.updateConsentStatus(consentId, "Spent"));
        assertEquals(PaymentStatusEnum.CONSUMED, service.getPaymentConsentRequest(consentId, clientId).getData()
                .getStatus());
        assertEquals(consentId, service.searchConsents(10, 0, userId, clientId, null, null, null, false).get(0)
                .getConsentId());
    }

    @Test
    void payloadRulesRejectABadRequest() throws Exception {
        PaymentConsentRequest standingOrder = domesticPayment("10.00");
        FirstPaymentAmount firstPaymentAmount = new FirstPaymentAmount();
        firstPaymentAmount.setAmount("10.00");
        firstPaymentAmount.setCurrency("GBP");
        standingOrder.getData().getInitiation().setFirstPaymentAmount(firstPaymentAmount);
        standingOrder.getData().getInitiation().setFirstPaymentDateTime("2020-01-01T00:00:00+00:00");
        PaymentSetUpResponse rejected = create(standingOrder, id(), id(), "AwaitingAuthorisation");
        assertEquals(PaymentStatusEnum.REJECTED, rejected.getData().getStatus());
        assertNull(rejected.getData().getPaymentId());

        PaymentPayloadValidator validator = new PaymentPayloadValidator();
        assertTrue(validator.validateMaxInstructedAmount("10000.00"));
        assertFalse(validator.validateMaxInstructedAmount("10000.01"));
        assertTrue(validator.isExecutionDateElapsed(OffsetDateTime.now().plusDays(1).toString()));
        assertTrue(validator.validateMaxFutureDate(OffsetDateTime.now().plusDays(179).toString()));
        assertFalse(validator.validateMaxFutureDate(OffsetDateTime.now().plusDays(181).toString()));
    }

    @Test
    void accountAndAgentRulesReportTheirOwnField() {
        // A creditor agent isn't given beside a sort-code account, scheme name alone included.
        PaymentConsentRequest withAgent = domesticPayment("10.00");
        CreditorAgent agent = new CreditorAgent();
        agent.setSchemeName("UK.OBIE.BICFI");
        agent.setName("ACME Bank");
        agent.setPostalAddress(new PostalAddress());
        withAgent.getData().getInitiation().setCreditorAgent(agent);
        assertEquals("Creditor agent should not be given if scheme name is sort code",
                onlyError(withAgent).getString("errorMsg"));
        // Nor a debtor agent beside a sort-code debtor account, reported at the debtor agent.
        PaymentConsentRequest withDebtorAgent = domesticPayment("10.00");
        DebtorAccount debtorAccount = new DebtorAccount();
        debtorAccount.setSchemeName("UK.OBIE.SortCodeAccountNumber");
        debtorAccount.setIdentification("08080021325699");
        DebtorAgent debtorAgent = new DebtorAgent();
        debtorAgent.setSchemeName("UK.OBIE.BICFI");
        withDebtorAgent.getData().getInitiation().setDebtorAccount(debtorAccount);
        withDebtorAgent.getData().getInitiation().setDebtorAgent(debtorAgent);
        assertEquals("Data.Initiation.DebtorAgent", onlyError(withDebtorAgent).getString("errorPath"));

        PaymentConsentRequest otherScheme = domesticPayment("10.00");
        otherScheme.getData().getInitiation().getCreditorAccount().setSchemeName("UK.OBIE.Unknown");
        assertEquals("Data.Initiation.CreditorAccount.SchemeName", onlyError(otherScheme).getString("errorPath"));

        PaymentConsentRequest shortAccount = domesticPayment("10.00");
        shortAccount.getData().getInitiation().getCreditorAccount().setIdentification("0808002132569");
        assertEquals("Data.Initiation.CreditorAccount", onlyError(shortAccount).getString("errorPath"));
    }

    private static JSONObject onlyError(PaymentConsentRequest request) {
        List<JSONObject> errors = new PaymentPayloadValidator().validatePaymentPayload(request);
        assertEquals(1, errors.size(), errors.toString());
        return errors.get(0);
    }

    @Test
    void filePaymentIsUploadedAgainstItsConsentAndRetrieved() throws Exception {
        String clientId = id();
        String consentId = create(filePayment(FILE, "2", "30.50"), clientId, id(), "AwaitingUpload")
                .getData().getPaymentId();
        String key = id();
        PaymentFileUploadResponse uploaded = service.uploadPaymentsFile(FILE, clientId, consentId, key, "UK300",
                "AwaitingAuthorisation");
        assertFalse(uploaded.isError(), uploaded.getErrorString());
        assertEquals(PaymentStatusEnum.AWAITING_AUTHORIZATION,
                service.getPaymentConsentRequest(consentId, clientId).getData().getStatus());

        PaymentFileResponse file = service.retrievePaymentsFile(consentId, clientId);
        assertEquals(FILE, file.getFile());
        assertFalse(file.isError());
        assertTrue(service.retrievePaymentsFile(consentId, id()).isError());
        // The same file again under its key is a retry.
        assertFalse(service.uploadPaymentsFile(FILE, clientId, consentId, key, "UK300", "AwaitingAuthorisation")
                .isError());
    }

    @Test
    void fileValidatorsRejectAFileThatDoesNotMatchItsConsent() throws Exception {
        assertEquals("File hash doesn't match with the hash provided in the initiation call",
                upload(filePayment(FILE.replace("MSG-1", "MSG-2"), "2", "30.50"), FILE));
        assertEquals("Input files no of transactions count is not matching with initiation request no of "
                + "transactions", upload(filePayment(FILE, "3", "30.50"), FILE));
        assertEquals("Total sum of transactions in the file does not match with the total sum provided in the "
                + "initiation payload", upload(filePayment(FILE, "2", "30.5"), FILE));
        String unbalanced = FILE.replace("20.25", "20.00");
        assertEquals("Total sum of the transactions provided in the file does not match with the summation of "
                + "the individual transactions", upload(filePayment(unbalanced, "2", "30.50"), unbalanced));
        assertEquals("Invalid file content", upload(filePayment("not xml", "2", "30.50"), "not xml"));

        String clientId = id();
        String consentId = create(filePayment(FILE, "2", "30.50"), clientId, id(), "AwaitingUpload")
                .getData().getPaymentId();
        assertEquals("Invalid client accessing the resource",
                service.uploadPaymentsFile(FILE, id(), consentId, id(), "UK300", "AwaitingAuthorisation")
                        .getErrorString());
        assertNull(service.retrievePaymentsFile(consentId, clientId));
    }

    private static String upload(PaymentConsentRequest consent, String file) throws Exception {
        String clientId = id();
        String consentId = create(consent, clientId, id(), "AwaitingUpload").getData().getPaymentId();
        PaymentFileUploadResponse response = service.uploadPaymentsFile(file, clientId, consentId, id(), "UK300",
                "AwaitingAuthorisation");
        assertTrue(response.isError());
        assertEquals(PaymentStatusEnum.AWAITING_UPLOAD,
                service.getPaymentConsentRequest(consentId, clientId).getData().getStatus());
        return response.getErrorString();
    }
}
