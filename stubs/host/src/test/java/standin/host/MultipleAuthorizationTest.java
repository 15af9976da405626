package standin.host;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.UUID;

import static com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum.APPROVED;
import static com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum.REJECTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job of 012_mgmt, run from the start: multiple authorisation of a consent.
 */
class MultipleAuthorizationTest {

    private static MultipleAuthorizationMgtService service;

    @BeforeAll
    static void start() throws Exception {
        service = Host.start().service(MultipleAuthorizationMgtService.class);
    }

    @Test
    void everyUserMustApproveBeforeTheConsentIsAuthorised() throws Exception {
        Date expiry = new Date(System.currentTimeMillis() / 1000 * 1000 + 3_600_000);
        String consentId = session(expiry, "alice", "bob");

        MultipleAuthorizationData data = service.getMultipleAuthorizationByConsentId(consentId);
        assertTrue(data.getAuthorizationId() > 0);
        assertEquals("AWAITING_FURTHER_AUTHORISATION", data.getStatus());
        assertEquals(2, data.getNumberOfFullAuthorizedUsers());
        assertEquals("PENDING", data.getUsers().get("bob").getStatus());
        assertEquals(expiry, data.getAuthorizationExpiryTime());
        assertEquals("client", data.getClientId());
        assertEquals("account", data.getSelectedAccount());

        assertEquals("AWAITING_FURTHER_AUTHORISATION",
                service.addUserAuthorizationByConsentId(consentId, "alice", APPROVED).getStatus());
        data = service.getMultipleAuthorizationByConsentId(consentId);
        assertEquals("AWAITING_FURTHER_AUTHORISATION", data.getStatus());
        assertEquals(1, data.getNumberOfAuthorizedUsers());

        assertEquals("AUTHORISED", service.addUserAuthorizationByConsentId(consentId, "bob", APPROVED).getStatus());
        data = service.getMultipleAuthorizationByConsentId(consentId);
        assertEquals("AUTHORISED", data.getStatus());
        assertEquals(2, data.getNumberOfAuthorizedUsers());
    }

    @Test
    void oneRejectionRejectsTheConsent() throws Exception {
        String consentId = session(new Date(), "alice", "bob", "carol");
        service.addUserAuthorizationByConsentId(consentId, "alice", APPROVED);
        assertEquals("REJECTED", service.addUserAuthorizationByConsentId(consentId, "bob", REJECTED).getStatus());
        assertEquals("REJECTED", service.getMultipleAuthorizationByConsentId(consentId).getStatus());
        // A later approval doesn't lift the rejection.
        assertEquals("REJECTED", service.addUserAuthorizationByConsentId(consentId, "carol", APPROVED).getStatus());
    }

    @Test
    void onlyPartiesOfTheSessionMayDecide() throws Exception {
        String consentId = session(new Date(), "alice", "bob");
        assertEquals("Not A Valid Authorization party", assertThrows(OpenBankingException.class,
                () -> service.addUserAuthorizationByConsentId(consentId, "mallory", APPROVED)).getMessage());
        assertThrows(OpenBankingException.class, () -> service.addUserAuthorizationByConsentId(consentId, "", APPROVED));
        assertThrows(OpenBankingException.class, () -> service.addUserAuthorizationByConsentId(consentId, "alice",
                (MultipleAuthorizationUserStatusEnum) null));
        MultipleAuthorizationData data = service.getMultipleAuthorizationByConsentId(consentId);
        assertEquals("AWAITING_FURTHER_AUTHORISATION", data.getStatus());
        assertEquals(0, data.getNumberOfAuthorizedUsers());
        assertNull(service.getMultipleAuthorizationByConsentId(UUID.randomUUID().toString()));
        assertThrows(OpenBankingException.class, () -> service.getMultipleAuthorizationByConsentId(""));
    }

    private static String session(Date expiry, String... users) throws OpenBankingException {
        String consentId = UUID.randomUUID().toString();
        MultipleAuthorizationData.Builder builder = new MultipleAuthorizationData.Builder(expiry, "client",
                consentId, "account");
        for (String user : users) {
            builder.addUser(user);
        }
        assertTrue(service.initiateMultipleAuthorization(builder.build()) > 0);
        return consentId;
    }
}
