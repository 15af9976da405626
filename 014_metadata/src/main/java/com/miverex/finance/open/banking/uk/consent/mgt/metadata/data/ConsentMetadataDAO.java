/*
 * Contract for saving, reading, updating and deleting the metadata of one consent, identified by
 * consent id and consent type, with failures reported as ConsentMgtException.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.data;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.model.ConsentMetadataMap;

public interface ConsentMetadataDAO {

    boolean storeConsentMetadataMap(ConsentMetadataMap consentMetadata) throws ConsentMgtException;

    ConsentMetadataMap getConsentMetadataMap(String consentId, String consentType) throws ConsentMgtException;

    void updateConsentMetadataMap(ConsentMetadataMap consentMetadataMap) throws ConsentMgtException;

    /**
     * Takes the consent type before the consent id, the reverse of the getter's order.
     */
    void deleteConsentMetadataMap(String consentType, String consentId) throws ConsentMgtException;
}
