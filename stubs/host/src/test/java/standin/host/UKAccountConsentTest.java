package standin.host;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountConsentRequest;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountData;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountRisk;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AccountSetupResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.miverex.finance.open.banking.uk.consent.mgt.model.ComprehensiveConsentDetails;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of 013_consent, run from the start: account-access consents.
 */
class UKAccountConsentTest {

    private static Host host;
    private static AccountsConsentMgtService service;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        service = host.service(AccountsConsentMgtService.class);
    }

    /**
     * A new consent of the client, awaiting authorisation.
     */
    static AccountSetupResponse create(String clientId, String expiry, PermissionsEnum... permissions)
            throws ConsentMgtException {
        AccountData data = new AccountData();
        data.setPermissions(Arrays.asList(permissions));
        data.setExpirationDateTime(expiry);
        AccountConsentRequest request = new AccountConsentRequest();
        request.setAccountData(data);
        request.setRisk(new AccountRisk());
        return service.initiateConsentRequest(request, clientId, "UK300");
    }

    /**
     * The user's authorisation of a consent for the accounts.
     */
    static AdvancedAccountConsent binding(String consentId, String userId, String... accounts) {
        AdvancedAccountConsent consent = new AdvancedAccountConsent();
        consent.setAccountConsentID(consentId);
        consent.setUserId(userId);
        consent.setApproval("Authorised");
        consent.setCollectionMethod("redirect");
        consent.setAccountIds(new ArrayList<>(Arrays.asList(accounts)));
        return consent;
    }

    /**
     * A consent of the client authorised by the user for the accounts.
     */
    static String authorised(String clientId, String userId, String... accounts) throws ConsentMgtException {
        String consentId = create(clientId, "2099-01-01T00:00:00+00:00", PermissionsEnum.READACCOUNTSBASIC)
                .getAccountResponseData().getAccountRequestId();
        service.addAccountConsent(binding(consentId, userId, accounts));
        return consentId;
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    @Test
    void consentIsCreatedAuthorisedReauthorisedNarrowedAndFound() throws Exception {
        String clientId = id();
        String userId = id();
        host.addUser(userId);
        AccountSetupResponse created = create(clientId, "2099-01-01T00:00:00+00:00",
                PermissionsEnum.READACCOUNTSBASIC, PermissionsEnum.READBALANCES);
        String consentId = created.getAccountResponseData().getAccountRequestId();
        assertEquals(AccountStatusEnum.AWAITINGAUTHORISATION, created.getAccountResponseData().getStatus());
        assertEquals("/account-access-consents/" + consentId, created.getLinks().getSelf());

        AccountSetupResponse got = service.getAccountConsents(consentId, clientId);
        assertFalse(got.isError());
        assertEquals(Arrays.asList(PermissionsEnum.READACCOUNTSBASIC, PermissionsEnum.READBALANCES),
                got.getAccountResponseData().getPermissions());
        assertEquals("2099-01-01T00:00:00+00:00", got.getAccountResponseData().getExpirationDateTime());
        assertEquals("FORBIDDEN", service.getAccountConsents(consentId, id()).getErrorStatus());
        assertEquals("BAD_REQUEST", service.getAccountConsents(id(), clientId).getErrorStatus());

        service.addAccountConsent(binding(consentId, userId, "acc-1", "acc-2"));
        got = service.getAccountConsents(consentId, clientId);
        assertEquals(AccountStatusEnum.AUTHORISED, got.getAccountResponseData().getStatus());
        assertEquals(Arrays.asList("acc-1", "acc-2"), got.getAccountIds());

        // Authorised again with other accounts: the dropped one is unbound, the new one bound.
        service.updateAccountConsent(binding(consentId, userId, "acc-2", "acc-3"));
        assertEquals(Arrays.asList("acc-2", "acc-3"),
                sorted(service.getUserAccountConsentByConsentId(consentId).getAccountIds()));

        assertTrue(service.revokeAccountByUser(consentId, userId, "acc-2", "not needed"));
        assertEquals(Arrays.asList("acc-3"), service.getUserAccountConsentByConsentId(consentId).getAccountIds());
        assertEquals(AccountStatusEnum.AUTHORISED,
                service.getAccountConsents(consentId, clientId).getAccountResponseData().getStatus());

        List<ComprehensiveConsentDetails> found = service.searchConsents(null, null, null, clientId, null, null,
                null, false);
        assertEquals(1, found.size());
        assertEquals(consentId, found.get(0).getConsentId());
        assertEquals(userId, found.get(0).getUserId());
        assertEquals("acc-3", found.get(0).getDebtorAccount());
        assertEquals(1, service.searchAllConsentsByUserIdClientIdStatusConsentID(userId, clientId,
                "Authorised", consentId).size());
        assertEquals(1, service.searchConsentByUserId(null, null, userId).size());
        assertTrue(service.getUniqueClientIds().contains(clientId));
    }

    private static List<String> sorted(List<String> list) {
        return list.stream().sorted().collect(Collectors.toList());
    }

    @Test
    void tppRevokesItsOwnConsentOnly() throws Exception {
        String clientId = id();
        String consentId = authorised(clientId, id(), "acc-1");

        AccountSetupResponse refused = service.deleteAccountConsent(consentId, id());
        assertEquals("FORBIDDEN", refused.getErrorStatus());
        assertEquals(AccountStatusEnum.AUTHORISED,
                service.getAccountConsents(consentId, clientId).getAccountResponseData().getStatus());

        assertFalse(service.deleteAccountConsent(consentId, clientId).isError());
        assertEquals(AccountStatusEnum.REVOKED,
                service.getAccountConsents(consentId, clientId).getAccountResponseData().getStatus());
        // A revoked consent can't be revoked again.
        assertEquals("BAD_REQUEST", service.deleteAccountConsent(consentId, clientId).getErrorStatus());
    }

    @Test
    void psuAndCustomerCareOfficerRevokeButNoOtherUser() throws Exception {
        String clientId = id();
        String psu = id();
        String stranger = id();
        String officer = id();
        host.addUser(psu);
        host.addUser(stranger, "Internal/everyone");
        host.addUser(officer, "CustomerCareOfficerRole");

        String byPsu = authorised(clientId, psu, "acc-1");
        assertThrows(ConsentMgtException.class, () -> service.deleteAccountConsentByUser(byPsu, stranger, "mine"));
        assertTrue(service.deleteAccountConsentByUser(byPsu, psu, "no longer wanted"));
        assertEquals(AccountStatusEnum.REVOKED,
                service.getAccountConsents(byPsu, clientId).getAccountResponseData().getStatus());

        String byOfficer = authorised(clientId, psu, "acc-1");
        assertTrue(service.deleteAccountConsentByUser(byOfficer, officer, "fraud suspected"));
        assertEquals(AccountStatusEnum.REVOKED,
                service.getAccountConsents(byOfficer, clientId).getAccountResponseData().getStatus());
    }

    @Test
    void onlyAConsentAwaitingAuthorisationIsAuthorised() throws Exception {
        String clientId = id();
        String consentId = authorised(clientId, id(), "acc-1");
        assertThrows(ConsentMgtException.class, () -> service.addAccountConsent(binding(consentId, id(), "acc-9")));
        assertEquals(Arrays.asList("acc-1"), service.getAccountConsents(consentId, clientId).getAccountIds());
        assertThrows(ConsentMgtException.class, () -> service.addAccountConsent(binding(id(), id(), "acc-1")));

        AdvancedAccountConsent noAccounts = binding(create(clientId, null, PermissionsEnum.READBALANCES)
                .getAccountResponseData().getAccountRequestId(), id());
        assertEquals("BAD_REQUEST", assertThrows(ConsentMgtException.class,
                () -> service.addAccountConsent(noAccounts)).getErrorCode());
    }

    @Test
    void searchLeavesOutExpiredConsentsWhenAsked() throws Exception {
        String clientId = id();
        String current = create(clientId, "2099-01-01T00:00:00+00:00", PermissionsEnum.READBALANCES)
                .getAccountResponseData().getAccountRequestId();
        create(clientId, "2020-01-01T00:00:00+00:00", PermissionsEnum.READBALANCES);
        assertEquals(2, service.searchConsents(null, null, null, clientId, null, null, null, false).size());
        List<ComprehensiveConsentDetails> found = service.searchConsents(null, null, null, clientId,
                "AwaitingAuthorisation", null, null, true);
        assertEquals(1, found.size());
        assertEquals(current, found.get(0).getConsentId());
    }

    @Test
    void removingTheLastAccountRevokesTheConsent() throws Exception {
        String clientId = id();
        String userId = id();
        host.addUser(userId);
        String consentId = authorised(clientId, userId, "acc-1");
        assertTrue(service.revokeAccountByUser(consentId, userId, "acc-1", null));
        assertNull(service.getUserAccountConsentByConsentId(consentId).getUserId());
        assertEquals(AccountStatusEnum.REVOKED,
                service.getAccountConsents(consentId, clientId).getAccountResponseData().getStatus());
    }
}
