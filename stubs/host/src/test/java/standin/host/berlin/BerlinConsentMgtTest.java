package standin.host.berlin;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.ConsentUnknownException;
import com.miverex.finance.open.banking.common.exception.InvalidPayloadException;
import com.miverex.finance.open.banking.common.exception.RequestedFormatsInvalidException;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsentResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountResource;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PaymentUpdateRequestBody;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.PermissionEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.UserAccountConsent;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.AuthenticationTypeEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.TransactionStatusEnum;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountConsentValidationResponse;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model.AccountInfo;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.service.impl.ConsentValidationServiceImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.Host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Berlin Group consent management (003_v100) through the services its component registers.
 */
class BerlinConsentMgtTest {

    private static final String IBAN1 = "DE02100100109307118603";
    private static final String IBAN2 = "DE89370400440532013000";
    private static Host host;
    private static AccountsConsentMgtService accounts;
    private static PaymentsConsentMgtService payments;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        accounts = host.service(AccountsConsentMgtService.class);
        payments = host.service(PaymentsConsentMgtService.class);
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    private static AccountConsentRequest consentRequest(String tpp, String psu, boolean recurring, int frequency) {
        AccountConsent consent = new AccountConsent();
        consent.setRecurringIndicator(recurring);
        consent.setValidUntil(LocalDate.now().plusDays(30).toString());
        consent.setFrequencyPerDay(frequency);
        consent.setCombinedServiceIndicator(false);
        AccountConsentRequest request = new AccountConsentRequest();
        request.setAccountConsent(consent);
        request.setTPPUniqueId(tpp);
        request.setPSUId(psu);
        request.setXRequestId(uuid());
        request.setPermissions(PermissionEnum.DEFAULT);
        return request;
    }

    /** Creates a consent and stores the PSU's authorisation: accounts 1 and 2, balances 1, transactions 2. */
    private static String authorisedConsent(String tpp, String psu, boolean recurring) throws ConsentMgtException {
        String consentId = accounts.storeAccountConsent(consentRequest(tpp, psu, recurring, 1)).getConsentId();
        UserAccountConsent authorisation = new UserAccountConsent();
        authorisation.setConsentId(consentId);
        authorisation.setTPPUniqueId(tpp);
        authorisation.setUserId(psu);
        authorisation.setStatus(ConsentStatusEnum.VALID);
        authorisation.setAccountsIBANS(List.of(IBAN1, IBAN2));
        authorisation.setBalancesIBANS(List.of(IBAN1));
        authorisation.setTransactionsIBANS(List.of(IBAN2));
        accounts.addAccountConsent(authorisation);
        return consentId;
    }

    private static String status(String consentId, String tpp) throws ConsentMgtException {
        return accounts.getAccountTransactionStatus(new AccountConsentIdentifier(consentId, tpp, null));
    }

    @Test
    void accountConsentIsCreatedReadAndSearched() throws Exception {
        String tpp = uuid();
        AccountConsentRequest request = consentRequest(tpp, "psu", true, 4);
        AccountConsentResponse response = accounts.storeAccountConsent(request);
        assertEquals(ConsentStatusEnum.RECEIVED, response.getConsentStatus());
        assertEquals(AuthenticationTypeEnum.CHIP_OTP, response.getChosenSCAMethod().getAuthenticationType());

        AccountResource resource = accounts.getAccountConsent(
                new AccountConsentIdentifier(response.getConsentId(), tpp, null));
        assertEquals("psu", resource.getPSUId());
        assertEquals(PermissionEnum.DEFAULT, resource.getPermission());
        assertEquals(4, resource.getAccountConsent().getFrequencyPerDay());
        assertEquals("received", status(response.getConsentId(), tpp));

        List<AccountResource> found = accounts.searchConsents(null, null, null, tpp, "received", null, null);
        assertEquals(List.of(response.getConsentId()), found.stream()
                .map(r -> r.getAccountConsent().getConsentId()).collect(Collectors.toList()));
        assertTrue(accounts.searchConsents(null, null, null, tpp, "valid", null, null).isEmpty());
        assertTrue(accounts.getUniqueClientIds().contains(tpp));

        // the same X-Request-ID again within the configured interval
        assertThrows(ConsentMgtException.class, () -> accounts.storeAccountConsent(request));
    }

    @Test
    void accountConsentRulesAndOwnershipAreEnforced() throws Exception {
        // a one-time consent allows one access a day
        assertThrows(InvalidPayloadException.class,
                () -> accounts.storeAccountConsent(consentRequest(uuid(), "psu", false, 2)));

        String tpp = uuid();
        String consentId = accounts.storeAccountConsent(consentRequest(tpp, "psu", true, 4)).getConsentId();
        AccountConsentIdentifier otherTpp = new AccountConsentIdentifier(consentId, uuid(), null);
        assertThrows(ConsentUnknownException.class, () -> accounts.getAccountConsent(otherTpp));
        assertThrows(ConsentMgtException.class, () -> accounts.deleteAccountConsent(otherTpp));

        accounts.deleteAccountConsent(new AccountConsentIdentifier(consentId, tpp, null));
        assertEquals("terminatedByTpp", status(consentId, tpp));
    }

    @Test
    void psuAuthorisationStoresTheAccessibleAccounts() throws Exception {
        String tpp = uuid();
        String consentId = authorisedConsent(tpp, "psu", true);
        assertEquals("valid", status(consentId, tpp));

        UserAccountConsent lists = accounts.getAccessAccountLists(consentId, tpp);
        assertEquals(List.of(IBAN1, IBAN2), lists.getAccountsIBANS());
        assertEquals(List.of(IBAN2), lists.getTransactionsIBANS());
    }

    @Test
    void onlyThePsuOrACustomerCareOfficerRevokesAValidConsent() throws Exception {
        String psu = "psu-" + uuid();
        String stranger = "user-" + uuid();
        String officer = "cco-" + uuid();
        host.addUser(psu);
        host.addUser(stranger);
        host.addUser(officer, "CustomerCareOfficerRole");
        String tpp = uuid();

        String first = authorisedConsent(tpp, psu, true);
        assertThrows(ConsentMgtException.class, () -> accounts.deleteAccountConsentByUser(first, stranger, "why"));
        assertTrue(accounts.deleteAccountConsentByUser(first, psu, "no longer needed"));
        assertEquals("revokedByPsu", status(first, tpp));
        assertThrows(ConsentMgtException.class, () -> accounts.deleteAccountConsentByUser(first, psu, "again"));

        String second = authorisedConsent(tpp, psu, false);
        assertTrue(accounts.deleteAccountConsentByUser(second, officer, "fraud suspected"));
        assertEquals("revokedByPsu", status(second, tpp));
    }

    @Test
    void onlyRecurringConsentsOfThePsuExpire() throws Exception {
        String tpp = uuid();
        String recurring = authorisedConsent(tpp, "psu", true);
        String oneTime = authorisedConsent(tpp, "psu", false);

        accounts.expireOldRecurringConsents("psu", tpp);
        assertEquals("expired", status(recurring, tpp));
        assertEquals("valid", status(oneTime, tpp));
    }

    private static PaymentInitiationRequestBody payment() {
        PaymentInitiationRequestBody body = new PaymentInitiationRequestBody();
        body.setCreditorName("Merchant");
        return body;
    }

    private static PaymentUpdateRequestBody update(TransactionStatusEnum status, String tpp, String psu) {
        PaymentUpdateRequestBody body = new PaymentUpdateRequestBody();
        body.setStatus(status);
        body.setTPPUniqueId(tpp);
        body.setPSUId(psu);
        return body;
    }

    @Test
    void paymentConsentIsInitiatedConfirmedAndUpdated() throws Exception {
        String tpp = uuid();
        String xRequestId = uuid();
        PaymentSetupResponse created = payments.initiatePaymentConsentRequest(List.of(payment()), "payments",
                "sepa-credit-transfers", tpp, xRequestId, null, null, null, null);
        assertFalse(created.isError());
        assertEquals(TransactionStatusEnum.RCVD, created.getTransactionStatus());
        String paymentId = created.getPaymentId();

        payments.initiatePaymentConfirmationRequest(update(TransactionStatusEnum.ACTC, tpp, "psu"), paymentId);
        PaymentSetupResponse stored = payments.getPaymentConsentRequest(paymentId, tpp);
        assertEquals(TransactionStatusEnum.ACTC, stored.getTransactionStatus());
        assertEquals("Merchant", stored.getData().get(0).getCreditorName());

        payments.updatePaymentConsentStatus(paymentId, update(TransactionStatusEnum.ACSC, null, null));
        assertEquals(TransactionStatusEnum.ACSC, payments.getPaymentStatus(paymentId, tpp).getTransactionStatus());

        List<PaymentSetupResponse> found = payments.searchConsents(null, null, null, tpp, "ACSC", null, null);
        assertEquals(List.of(paymentId), found.stream().map(PaymentSetupResponse::getPaymentId)
                .collect(Collectors.toList()));
        assertTrue(payments.getUniqueClientIds().contains(tpp));

        assertThrows(ConsentMgtException.class, () -> payments.initiatePaymentConsentRequest(List.of(payment()),
                "payments", "sepa-credit-transfers", tpp, xRequestId, null, null, null, null));
    }

    @Test
    void paymentRulesAndOwnershipAreEnforced() throws Exception {
        assertThrows(RequestedFormatsInvalidException.class, () -> payments.initiatePaymentConsentRequest(
                List.of(payment()), "payments", "cheques", uuid(), uuid(), null, null, null, null));

        String tpp = uuid();
        String paymentId = payments.initiatePaymentConsentRequest(List.of(payment()), "payments",
                "sepa-credit-transfers", tpp, uuid(), null, null, null, null).getPaymentId();
        String otherTpp = uuid();
        assertTrue(payments.getPaymentConsentRequest(paymentId, otherTpp).isError());
        assertTrue(payments.initiatePaymentConfirmationRequest(
                update(TransactionStatusEnum.ACTC, otherTpp, "psu"), paymentId).isError());
        assertEquals(TransactionStatusEnum.RCVD, payments.getPaymentStatus(paymentId, tpp).getTransactionStatus());
    }

    private static AccountConsentValidationResponse validate(String consentId, String tpp, String accountId,
                                                             String type) throws ConsentMgtException {
        AccountConsentValidationRequest request = new AccountConsentValidationRequest();
        request.setConsentId(consentId);
        request.setTPPUniqueId(tpp);
        request.setIBANValidationEnabled(true);
        request.setAccountId(accountId);
        request.setAccess("accounts");
        request.setWithBalance(true);
        return ConsentValidationServiceImpl.getInstance().validateAccountRetrieval(request, type);
    }

    @Test
    void validConsentGivesAccessWithTheBalanceFlag() throws Exception {
        String tpp = uuid();
        String consentId = authorisedConsent(tpp, "psu", true);

        AccountConsentValidationResponse single = validate(consentId, tpp, IBAN2, "single");
        assertTrue(single.isValidRequest());
        assertEquals(Boolean.FALSE, single.getAccountValidationInfo().getAccountList().get(0).isBalancePermission());
        assertEquals(Boolean.TRUE, validate(consentId, tpp, IBAN1, "single").getAccountValidationInfo()
                .getAccountList().get(0).isBalancePermission());

        AccountConsentValidationResponse bulk = validate(consentId, tpp, null, "bulk");
        assertTrue(bulk.isValidRequest());
        assertEquals(List.of(IBAN1, IBAN2), bulk.getAccountValidationInfo().getAccountList().stream()
                .map(AccountInfo::getIban).collect(Collectors.toList()));
    }

    @Test
    void validationRefusesUnknownAccountsOtherTppsAndExpiredConsents() throws Exception {
        String tpp = uuid();
        String consentId = authorisedConsent(tpp, "psu", true);
        assertFalse(validate(consentId, tpp, "DE00000000000000000000", "single").isValidRequest());
        assertThrows(ConsentUnknownException.class, () -> validate(consentId, uuid(), IBAN1, "single"));
        String received = accounts.storeAccountConsent(consentRequest(tpp, "psu", true, 4)).getConsentId();
        assertFalse(validate(received, tpp, IBAN1, "single").isValidRequest());

        // last acted upon 91 days ago
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE BG_ACCOUNT_INITIALIZATION SET " +
                     "CONSENT_STATUS_UPDATE_DATETIME = NOW() - INTERVAL 91 DAY WHERE CONSENT_ID = ?")) {
            statement.setString(1, consentId);
            statement.executeUpdate();
            connection.commit();
        }
        assertFalse(validate(consentId, tpp, IBAN1, "single").isValidRequest());
        assertEquals("expired", status(consentId, tpp));
    }
}
