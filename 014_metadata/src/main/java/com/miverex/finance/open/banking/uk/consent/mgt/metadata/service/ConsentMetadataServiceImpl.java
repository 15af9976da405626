/*
 * Validates arguments, then stores or reads consent metadata through a DAO fetched from
 * OpenBankingUtil on each call. A store first reads the consent's existing metadata and skips
 * writing when a PaymentSubmissionURL entry is already present; otherwise it inserts one new row.
 * Both operations run on one shared, eagerly created instance.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.data.ConsentMetadataDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.model.ConsentMetadataMap;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.util.OpenBankingUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsentMetadataServiceImpl implements ConsentMetadataService {

    private static Log log = LogFactory.getLog(ConsentMetadataServiceImpl.class);

    /**
     * Created when the class loads and returned by getInstance; the class has no instance fields,
     * so sharing it carries no per-call state.
     */
    private static final ConsentMetadataServiceImpl consentmetadatamgt = new ConsentMetadataServiceImpl();

    public static ConsentMetadataService getInstance() {

        return consentmetadatamgt;
    }

    //Add an entry for a new consent
    @Override
    public boolean storeConsentMetadata(String consentId, String consentType, String metadataKey, String metadataValue)
            throws ConsentMgtException {

        //Validate the parameters
        if (consentId == null) {
            throw new ConsentMgtException("Consent id should be submitted in order to proceed.");
        }
        if (consentType == null) {
            throw new ConsentMgtException("Consent type should be submitted in order to proceed.");
        }
        if (metadataKey == null) {
            throw new ConsentMgtException("MetaData Key should be submitted in order to proceed.");
        }
        if (metadataValue == null) {
            throw new ConsentMgtException("MetaData Value should be submitted in order to proceed.");
        }

        ConsentMetadataDAO consentMetadataDAO = OpenBankingUtil.getConsentMetaDataDAOImpl();

        // Reads the stored metadata first so that the PaymentSubmissionURL check below sees what
        // is already saved.
        ConsentMetadataMap metadataMapGet = consentMetadataDAO.getConsentMetadataMap(consentId, consentType);
        if(!metadataMapGet.isEmpty()) {
            // Once a PaymentSubmissionURL entry exists, the call reports success without writing.
            // Example: with stored rows {PaymentSubmissionURL=u}, a call with key K and value v
            // returns true and K is not stored.
            if (metadataMapGet.get("PaymentSubmissionURL") != null) {
                return true;
            }
            else {
                // Metadata exists without that key, so only the new pair is inserted and earlier
                // rows are left as they are.
                ConsentMetadataMap consentMetadataMap = new ConsentMetadataMap(consentId, consentType);
                consentMetadataMap.put(metadataKey, metadataValue);
                return consentMetadataDAO.storeConsentMetadataMap(consentMetadataMap);
            }
        }
        else {
            // With no rows yet for this consent, this is the same single-row insert as above.
            ConsentMetadataMap consentMetadataMap = new ConsentMetadataMap(consentId, consentType);
            consentMetadataMap.put(metadataKey, metadataValue);
            return consentMetadataDAO.storeConsentMetadataMap(consentMetadataMap);
        }
    }


    //Used for fetching relevant metadata entries
    @Override
    public ConsentMetadataMap getConsentMetadata(String consentId, String consentType) throws ConsentMgtException {

        // Only null is rejected; empty strings pass through to the query.
        if (consentId == null) {
            throw new ConsentMgtException("Consent id should be submitted in order to proceed.");
        }
        if (consentType == null) {
            throw new ConsentMgtException("Consent type should be submitted in order to proceed.");
        }

        ConsentMetadataDAO consentMetadataDAO = OpenBankingUtil.getConsentMetaDataDAOImpl();
        return consentMetadataDAO.getConsentMetadataMap(consentId, consentType);
    }
}
