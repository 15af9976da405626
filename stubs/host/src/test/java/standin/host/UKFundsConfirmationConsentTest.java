package standin.host;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.FundsConfirmationSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.util.FundsConfirmationStatusEnum;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 013_consent, run from the start: funds-confirmation consents.
 */
class UKFundsConfirmationConsentTest {

    private static Host host;
    private static FundsConfirmationConsentMgtService service;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        service = host.service(FundsConfirmationConsentMgtService.class);
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new consent of the client for the debtor account, awaiting authorisation.
     */
    static String create(String clientId, String account, String expiry) throws ConsentMgtException {
        DebtorAccount debtorAccount = new DebtorAccount();
        debtorAccount.setSchemeName("UK.OBIE.SortCodeAccountNumber");
        debtorAccount.setIdentification(account);
        FundsConfirmationData data = new FundsConfirmationData();
        data.setDebtorAccount(debtorAccount);
        data.setExpirationDateTime(expiry);
        FundsConfirmationConsentRequest request = new FundsConfirmationConsentRequest();
        request.setData(data);
        return service.initiateConsentRequest(request, clientId, "UK300").getData().getConsentId();
    }

    /**
     * The user's decision on a consent for the account.
     */
    static AdvancedFundsConfirmationConsent decision(String consentId, String userId, String approval) {
        AdvancedFundsConfirmationConsent consent = new AdvancedFundsConfirmationConsent();
        consent.setConsentId(consentId);
        consent.setUserId(userId);
        consent.setAccountId("acc-1");
        consent.setApproval(approval);
        consent.setCollectionMethod("redirect");
        return consent;
    }

    /**
     * A consent of the client authorised by the user.
     */
    static String authorised(String clientId, String userId, String expiry) throws ConsentMgtException {
        String consentId = create(clientId, "08080021325698", expiry);
        service.updateFundsConfirmationConsent(decision(consentId, userId, "Authorised"));
        return consentId;
    }

    private static FundsConfirmationStatusEnum status(String consentId, String clientId) throws Exception {
        return service.getConsentByConsentId(consentId, clientId).getData().getStatus();
    }

    @Test
    void consentIsCreatedGotAuthorisedAndAuthorisedAgain() throws Exception {
        String clientId = id();
        String userId = id();
        String consentId = create(clientId, "08080021325698", "2099-01-01T00:00:00+00:00");

        FundsConfirmationSetupResponse got = service.getConsentByConsentId(consentId, clientId);
        assertFalse(got.isError());
        assertEquals(FundsConfirmationStatusEnum.AWAITINGAUTHORISATION, got.getData().getStatus());
        assertEquals("08080021325698", got.getData().getDebtorAccount().getIdentification());
        assertEquals("/funds-confirmation-consents/" + consentId, got.getLinks().getSelf());
        assertEquals("FORBIDDEN", service.getConsentByConsentId(consentId, id()).getErrorStatus());
        assertEquals("BAD_REQUEST", service.getConsentByConsentId(id(), clientId).getErrorStatus());

        service.updateFundsConfirmationConsent(decision(consentId, userId, "Authorised"));
        got = service.getConsentByConsentId(consentId, clientId);
        assertEquals(FundsConfirmationStatusEnum.AUTHORISED, got.getData().getStatus());
        assertEquals("acc-1", got.getAccountId());
        // A first authorisation only while awaiting it; authorising again sets the status.
        assertThrows(ConsentMgtException.class,
                () -> service.updateFundsConfirmationConsent(decision(consentId, userId, "Authorised")));
        service.updateFundsConfirmationConsentStatus(decision(consentId, userId, "Rejected"));
        assertEquals(FundsConfirmationStatusEnum.REJECTED, status(consentId, clientId));
        assertEquals(consentId, service.searchConsents(null, null, userId, null, null, null, null, false).get(0)
                .getConsentId());
    }

    @Test
    void tppRevokesItsOwnConsentOnly() throws Exception {
        String clientId = id();
        String consentId = authorised(clientId, id(), null);
        assertEquals("FORBIDDEN", service.deleteConsent(consentId, id()).getErrorStatus());
        assertEquals(FundsConfirmationStatusEnum.AUTHORISED, status(consentId, clientId));
        assertFalse(service.deleteConsent(consentId, clientId).isError());
        assertEquals(FundsConfirmationStatusEnum.REVOKED, status(consentId, clientId));
        assertEquals("BAD_REQUEST", service.deleteConsent(consentId, clientId).getErrorStatus());
    }

    @Test
    void psuAndCustomerCareOfficerRevokeButNoOtherUser() throws Exception {
        String clientId = id();
        String psu = id();
        String stranger = id();
        String officer = id();
        host.addUser(psu);
        host.addUser(stranger);
        host.addUser(officer, "CustomerCareOfficerRole");

        String byPsu = authorised(clientId, psu, null);
        assertThrows(ConsentMgtException.class,
                () -> service.deleteFundsConfirmationConsentByUser(byPsu, stranger, "mine"));
        assertTrue(service.deleteFundsConfirmationConsentByUser(byPsu, psu, "no longer wanted"));
        assertEquals(FundsConfirmationStatusEnum.REVOKED, status(byPsu, clientId));

        String byOfficer = authorised(clientId, psu, null);
        assertTrue(service.deleteFundsConfirmationConsentByUser(byOfficer, officer, "fraud suspected"));
        assertEquals(FundsConfirmationStatusEnum.REVOKED, status(byOfficer, clientId));
    }
}
