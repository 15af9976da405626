package com.miverex.finance.open.banking.uk.consent.mgt.metadata.util;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.data.ConsentMetadataDAO;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.persistence.ConsentMetaDataStoreInitializer;

/**
 * Util methods for consent metadata.
 */
public class OpenBankingUtil {

    /**
     * Return a ConsentMetadataDAO impl instance for the configured database.
     *
     * @return ConsentMetadataDAO
     * @throws ConsentMgtException
     */
    public static ConsentMetadataDAO getConsentMetaDataDAOImpl() throws ConsentMgtException {
        return ConsentMetaDataStoreInitializer.initializePaymentsConsentMetaDataDAO();
    }
}
