/*
 * Hands consent metadata endpoint code its ConsentMetadataService by returning the instance
 * supplied by ConsentMetadataServiceImpl.getInstance.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.util;

import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataService;
import com.miverex.finance.open.banking.uk.consent.mgt.metadata.service.ConsentMetadataServiceImpl;

/**
 * Utility methods used in consent metadata endpoint.
 */
public class ConsentMetadataEndpointUtil {
    public static ConsentMetadataService getConsentMetadataService() {
        // The return type is the interface, so callers depend only on ConsentMetadataService and
        // not on the implementation class.
        return ConsentMetadataServiceImpl.getInstance();
    }
}
