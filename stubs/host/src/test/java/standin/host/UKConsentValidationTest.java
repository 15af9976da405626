package standin.host;

import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.OAuthTokenValidationService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;
import com.miverex.finance.open.banking.uk.consent.validation.model.AccountConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.AccountConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.FundsConfirmationConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.FundsConfirmationConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentConsentValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentConsentValidationResponse;
import com.miverex.finance.open.banking.uk.consent.validation.model.PaymentRetrievalValidationRequest;
import com.miverex.finance.open.banking.uk.consent.validation.service.ConsentValidationService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.host.UKPaymentConsentTest.FILE;
import static standin.host.UKPaymentConsentTest.id;

/**
 * Jobs of 013_consent, run from the start: validation of requests against their consents, and
 * the client and user of an access token.
 */
class UKConsentValidationTest {

    private static Host host;
    private static ConsentValidationService validation;
    private static AccountsConsentMgtService accounts;
    private static PaymentsConsentMgtService payments;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        UKAccountConsentTest.start();
        UKPaymentConsentTest.start();
        UKFundsConfirmationConsentTest.start();
        validation = host.service(ConsentValidationService.class);
        accounts = host.service(AccountsConsentMgtService.class);
        payments = host.service(PaymentsConsentMgtService.class);
    }

    private static AccountConsentValidationResponse accountRetrieval(String clientId, String consentId,
                                                                     String userId, String uri) throws Exception {
        AccountConsentValidationRequest request = new AccountConsentValidationRequest();
        request.setClientId(clientId);
        request.setAccountRequestId(consentId);
        request.setUserId(userId);
        request.setRequestedURI(uri);
        return validation.validateAccountRetrieval(request, null);
    }

    @Test
    void accountRetrievalIsValidOnlyForAPermittedResource() throws Exception {
        String clientId = id();
        String userId = id();
        String consentId = UKAccountConsentTest.create(clientId, "2099-01-01T00:00:00+00:00",
                PermissionsEnum.READACCOUNTSDETAIL, PermissionsEnum.READBALANCES).getAccountResponseData()
                .getAccountRequestId();
        String balances = "/open-banking/v3.1/aisp/accounts/acc-1/balances";
        assertEquals("400", accountRetrieval(clientId, consentId, userId, balances).getErrorCode());

        accounts.addAccountConsent(UKAccountConsentTest.binding(consentId, userId, "acc-1"));
        AccountConsentValidationResponse valid = accountRetrieval(clientId, consentId, userId, balances);
        assertTrue(valid.isValidRequest());
        assertEquals(Arrays.asList("acc-1"), valid.getAccountsInfoList().get(0).getAccountIds());
        assertEquals(Arrays.asList("ReadAccountsDetail", "ReadBalances"),
                valid.getAccountsInfoList().get(0).getPermissions());

        AccountConsentValidationResponse refused = accountRetrieval(clientId, consentId, userId,
                "/open-banking/v3.1/aisp/accounts/acc-1/transactions?fromBookingDateTime=2020-01-01");
        assertFalse(refused.isValidRequest());
        assertEquals("403", refused.getErrorCode());
        assertEquals("400", accountRetrieval(clientId, consentId, id(), balances).getErrorCode());
        assertEquals("401", accountRetrieval(clientId, "", userId, balances).getErrorCode());

        // A statement file asked for with a query string needs only the statements detail permission.
        String statements = UKAccountConsentTest.create(clientId, "2099-01-01T00:00:00+00:00",
                PermissionsEnum.READSTATEMENTSDETAIL).getAccountResponseData().getAccountRequestId();
        accounts.addAccountConsent(UKAccountConsentTest.binding(statements, userId, "acc-1"));
        assertTrue(accountRetrieval(clientId, statements, userId,
                "/open-banking/v3.1/aisp/accounts/acc-1/statements/st-1/file?format=pdf").isValidRequest());
    }

    @Test
    void anExpiredAccountConsentIsRefused() throws Exception {
        String clientId = id();
        String userId = id();
        String consentId = UKAccountConsentTest.create(clientId, "2020-01-01T00:00:00+00:00",
                PermissionsEnum.READBALANCES).getAccountResponseData().getAccountRequestId();
        accounts.addAccountConsent(UKAccountConsentTest.binding(consentId, userId, "acc-1"));
        AccountConsentValidationResponse response = accountRetrieval(clientId, consentId, userId,
                "/open-banking/v3.1/aisp/balances");
        assertFalse(response.isValidRequest());
        assertEquals("400", response.getErrorCode());
        assertEquals("Data.Initiation.Consent-id", response.getErrorData().getPath());
    }

    /**
     * An authorised consent of the client for the payment, paid from acc-1.
     */
    private static String authorisedPayment(PaymentConsentRequest request, String clientId, String status)
            throws Exception {
        String consentId = UKPaymentConsentTest.create(request, clientId, id(), status).getData().getPaymentId();
        if ("AwaitingUpload".equals(status)) {
            assertFalse(payments.uploadPaymentsFile(FILE, clientId, consentId, id(), "UK300",
                    "AwaitingAuthorisation").isError());
        }
        payments.addUserConsent(UKPaymentConsentTest.authorisation(consentId, id(), "acc-1"));
        return consentId;
    }

    private static PaymentConsentValidationResponse submission(String clientId, String consentId, String type,
                                                               PaymentConsentRequest request) throws Exception {
        PaymentConsentValidationRequest submission = new PaymentConsentValidationRequest();
        submission.setClientId(clientId);
        submission.setPaymentId(consentId);
        submission.setRequestType(type);
        submission.setPaymentType(request.getPaymentType());
        submission.setInitiation(request.getData().getInitiation());
        submission.setRisk(request.getRisk());
        return validation.validatePaymentSubmission(submission);
    }

    @Test
    void paymentSubmissionMustMatchItsInitiation() throws Exception {
        String clientId = id();
        String consentId = authorisedPayment(UKPaymentConsentTest.domesticPayment("165.88"), clientId,
                "AwaitingAuthorisation");
        PaymentConsentValidationResponse valid = submission(clientId, consentId, "payment",
                UKPaymentConsentTest.domesticPayment("165.88"));
        assertTrue(valid.isValid(), valid.getErrorCode());
        assertEquals("acc-1", valid.getAccountId());
        assertEquals("ACCOUNT_ID", valid.getAccountIdType());

        PaymentConsentValidationResponse mismatch = submission(clientId, consentId, "payment",
                UKPaymentConsentTest.domesticPayment("165.89"));
        assertFalse(mismatch.isValid());
        assertEquals("400", mismatch.getErrorCode());
        assertEquals("Data.Initiation.InstructedAmount", mismatch.getErrorData().getPath());
        assertEquals("400", submission(clientId, consentId, null, UKPaymentConsentTest.domesticPayment("165.88"))
                .getErrorCode());
        // Another client's consent is forbidden.
        assertEquals("403", submission(id(), consentId, "payment", UKPaymentConsentTest.domesticPayment("165.88"))
                .getErrorCode());

        // Funds of an authorised payment are confirmed for its amount and account.
        PaymentConsentValidationResponse funds = submission(clientId, consentId, "FundsConfirmation",
                UKPaymentConsentTest.domesticPayment("165.88"));
        assertTrue(funds.isValid());
        assertEquals("165.88", funds.getPaymentInfo().getAmount());
        assertEquals("acc-1", funds.getPaymentInfo().getIdentification());

        // A consent not yet authorised is refused.
        String awaiting = UKPaymentConsentTest.create(UKPaymentConsentTest.domesticPayment("1.00"), clientId, id(),
                "AwaitingAuthorisation").getData().getPaymentId();
        payments.addUserConsent(UKPaymentConsentTest.authorisation(awaiting, id(), "acc-1"));
        payments.updateConsentStatus(awaiting, "Rejected");
        assertEquals("403", submission(clientId, awaiting, "payment", UKPaymentConsentTest.domesticPayment("1.00"))
                .getErrorCode());
    }

    @Test
    void filePaymentSubmissionMustMatchItsInitiationAndCarriesTheFile() throws Exception {
        String clientId = id();
        PaymentConsentRequest consent = UKPaymentConsentTest.filePayment(FILE, "2", "30.50");
        String consentId = authorisedPayment(consent, clientId, "AwaitingUpload");
        PaymentConsentValidationResponse valid = submission(clientId, consentId, "payment", consent);
        assertTrue(valid.isValid(), valid.getErrorCode());
        assertEquals(FILE, valid.getPaymentFile());

        PaymentConsentRequest otherFile = UKPaymentConsentTest.filePayment(FILE, "2", "30.50");
        otherFile.getData().getInitiation().setFileHash("other");
        PaymentConsentValidationResponse mismatch = submission(clientId, consentId, "payment", otherFile);
        assertFalse(mismatch.isValid());
        assertEquals("Data.Initiation.FileHash", mismatch.getErrorData().getPath());
    }

    @Test
    void fundsConfirmationRetrievalNeedsAnAuthorisedConsentOfTheClient() throws Exception {
        String clientId = id();
        String consentId = UKFundsConfirmationConsentTest.authorised(clientId, id(), "2099-01-01T00:00:00+00:00");
        FundsConfirmationConsentValidationResponse valid = fundsRetrieval(clientId, consentId);
        assertTrue(valid.isValidRequest());
        assertEquals("acc-1", valid.getAccountInfo().getAccountId());
        assertEquals("403", fundsRetrieval(id(), consentId).getErrorCode());
        assertEquals("400", fundsRetrieval(clientId, id()).getErrorCode());
        assertEquals("400", fundsRetrieval(clientId, UKFundsConfirmationConsentTest.create(clientId, "acc-2",
                null)).getErrorCode());
        assertEquals("400", fundsRetrieval(clientId, UKFundsConfirmationConsentTest.authorised(clientId, id(),
                "2020-01-01T00:00:00+00:00")).getErrorCode());
    }

    private static FundsConfirmationConsentValidationResponse fundsRetrieval(String clientId, String consentId)
            throws Exception {
        FundsConfirmationConsentValidationRequest request = new FundsConfirmationConsentValidationRequest();
        request.setClientId(clientId);
        request.setConsentId(consentId);
        return validation.validateFundsConfirmationRetrieval(request);
    }

    @Test
    void paymentSubmissionRetrievalIsValidForTheConsentsClientOnly() throws Exception {
        String clientId = id();
        String consentId = authorisedPayment(UKPaymentConsentTest.domesticPayment("5.00"), clientId,
                "AwaitingAuthorisation");
        String uri = "/open-banking/v3.1/pisp/domestic-payments/" + id();
        assertTrue(payments.storePaymentConsentMetadata(consentId, "PISP", "submissionUrl", uri));

        assertTrue(submissionRetrieval(clientId, uri).isValid());
        assertEquals("403", submissionRetrieval(id(), uri).getErrorCode());
        assertEquals("400", submissionRetrieval(clientId, uri + "0").getErrorCode());
        PaymentConsentValidationResponse blankClient = submissionRetrieval(null, uri);
        assertFalse(blankClient.isValid());
        assertEquals("403", blankClient.getErrorCode());
    }

    private static PaymentConsentValidationResponse submissionRetrieval(String clientId, String uri)
            throws Exception {
        PaymentRetrievalValidationRequest request = new PaymentRetrievalValidationRequest();
        request.setClientId(clientId);
        request.setRequestUri(uri);
        return validation.validatePaymentSubmissionRetrieval(request);
    }

    @Test
    void tokenServiceNamesTheClientAndUserOfAnIssuedToken() {
        OAuthTokenValidationService tokens = host.service(OAuthTokenValidationService.class);
        String token = host.tokens().issueToken("client-7", "alice@carbon.super");
        assertEquals("client-7", tokens.getClientId("Bearer " + token));
        assertEquals("alice@carbon.super", tokens.getUserId(token));
    }
}
