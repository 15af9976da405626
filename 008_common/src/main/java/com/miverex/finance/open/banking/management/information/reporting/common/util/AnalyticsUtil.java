/*
 * Hands callers the analytics publishing service typed as the interface, backed by the
 * implementation's singleton, whose lookup also creates the shared publisher on first use.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.util;

import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;
import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataServiceImpl;

public class AnalyticsUtil {

    public static OBReportingDataService getAnalyticsDataRetrieverService() {
        return OBReportingDataServiceImpl.getInstance();
    }
}
