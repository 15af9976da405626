/*
 * Service contract for recording one metadata key and value against a consent and for reading back
 * all metadata of a consent, both keyed by consent id and consent type.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.model.ConsentMetadataMap;

public interface ConsentMetadataService {

    boolean storeConsentMetadata(String consentId, String consentType,
                                 String metadataKey, String metadataValue)
            throws ConsentMgtException;

    ConsentMetadataMap getConsentMetadata(String consentId, String consentType)
            throws ConsentMgtException;

}
