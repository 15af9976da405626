package standin.host;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.model.ConsentMetadataMap;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataService;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataServiceImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job of 014_metadata, run from the start: the consent metadata store.
 */
class ConsentMetadataTest {

    private static final ConsentMetadataService service = ConsentMetadataServiceImpl.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Host.start();
    }

    @Test
    void storedKeysAreReadBackAsAMapOfTheConsent() throws Exception {
        String consentId = UUID.randomUUID().toString();
        assertTrue(service.getConsentMetadata(consentId, "PISP").isEmpty());
        assertTrue(service.storeConsentMetadata(consentId, "PISP", "paymentType", "domestic"));
        assertTrue(service.storeConsentMetadata(consentId, "PISP", "commonAuthId", "auth-1"));
        assertTrue(service.storeConsentMetadata(consentId, "CDR_ACCOUNTS", "commonAuthId", "auth-2"));

        ConsentMetadataMap metadata = service.getConsentMetadata(consentId, "PISP");
        assertEquals(Map.of("paymentType", "domestic", "commonAuthId", "auth-1"), metadata);
        assertEquals(consentId, metadata.getConsentId());
        assertEquals("PISP", metadata.getConsentType());
    }

    @Test
    void aPaymentSubmissionUrlStopsFurtherStores() throws Exception {
        String consentId = UUID.randomUUID().toString();
        service.storeConsentMetadata(consentId, "PISP", "PaymentSubmissionURL", "/payments/1");
        assertTrue(service.storeConsentMetadata(consentId, "PISP", "paymentType", "domestic"));
        assertEquals(Map.of("PaymentSubmissionURL", "/payments/1"), service.getConsentMetadata(consentId, "PISP"));
    }

    @Test
    void aMissingArgumentIsRefused() {
        String consentId = UUID.randomUUID().toString();
        assertThrows(ConsentMgtException.class, () -> service.storeConsentMetadata(null, "PISP", "k", "v"));
        assertThrows(ConsentMgtException.class, () -> service.storeConsentMetadata(consentId, "PISP", "k", null));
        assertThrows(ConsentMgtException.class, () -> service.getConsentMetadata(consentId, null));
    }
}
