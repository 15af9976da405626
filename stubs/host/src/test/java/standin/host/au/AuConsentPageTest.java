package standin.host.au;

import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.miverex.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.host.servers.BankAccountsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job of 002_impl for AU (run with AU deployed), through the start's consent page: the CDR consent
 * is created from the request object, and on approval the user's earlier consents of the client
 * are revoked with their tokens and the commonAuthId is stored as metadata.
 */
class AuConsentPageTest {

    private static final String SCOPES = "openid bank:accounts.basic:read common:customer.basic:read";

    private static String authorise(Host host, String userId, String clientId, String commonAuthId)
            throws Exception {
        SignedJWT requestObject = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
                .claim("client_id", clientId)
                .claim("claims", Collections.singletonMap("sharing_duration", 3600)).build());
        requestObject.sign(new MACSigner(new byte[32]));
        JSONObject page = new JSONObject();
        assertTrue(host.consentPage().show(new ConsentData(userId, clientId, SCOPES, "sp-app", "AU",
                requestObject.serialize()), page), String.valueOf(page));
        assertEquals(Arrays.asList("bank:accounts.basic:read", "common:customer.basic:read"),
                page.get("openid_scopes"));
        // Each heading of a scope is a cluster of its own.
        assertEquals(3, ((JSONArray) page.get("data_requested")).size());
        assertEquals(1, ((JSONArray) page.get("accounts")).size());

        String consentId = (String) page.get("consent_id");
        Map<String, String> metadata = new HashMap<>();
        metadata.put("clientId", clientId);
        metadata.put("scopes", SCOPES);
        metadata.put("commonAuthId", commonAuthId);
        Map<String, Object> form = new HashMap<>();
        form.put("accountSet", new ArrayList<>(Arrays.asList("acc-1")));
        form.put("isReauthorization", false);
        assertTrue(host.consentPage().decide(new ConsentPersistData(consentId, userId, "accounts", "AU", "approve",
                metadata), form));
        return consentId;
    }

    @Test
    void consentIsCreatedAndApprovalRevokesTheEarlierConsentsWithTheirTokens() throws Exception {
        Host host = Host.start();
        String userId = UUID.randomUUID().toString();
        String clientId = UUID.randomUUID().toString();
        host.addUser(userId);
        BankAccountsServer.start().sharableAccounts(userId,
                "{\"data\":[{\"account_id\":\"acc-1\",\"display_name\":\"Everyday\"}]}");
        AccountsConsentMgtService accounts = host.service(AccountsConsentMgtService.class);

        String earlier = authorise(host, userId, clientId, "auth-1");
        String token = host.tokens().issueToken(clientId, userId);
        String consentId = authorise(host, userId, clientId, "auth-2");

        assertEquals(AccountStatusEnum.AUTHORISED,
                accounts.getAccountConsents(consentId, clientId).getAccountResponseData().getStatus());
        assertEquals(Arrays.asList("bank:accounts.basic:read", "common:customer.basic:read"),
                accounts.getAccountConsents(consentId, clientId).getAccountResponseData().getPermissions().stream()
                        .map(Object::toString).collect(Collectors.toList()));
        assertEquals(AccountStatusEnum.REVOKED,
                accounts.getAccountConsents(earlier, clientId).getAccountResponseData().getStatus());
        assertTrue(host.tokens().issuedTokens(clientId, userId).isEmpty(), token);
        assertEquals("auth-2", ConsentMetadataServiceImpl.getInstance().getConsentMetadata(consentId, "CDR_ACCOUNTS")
                .get("commonAuthId"));
    }
}
