package com.miverex.finance.open.banking.management.information.reporting.data.publisher.internal;

import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;

/**
 * To hold the instance of services.
 */
public class MIAnalyticsDataHolder {

    /**
     * Null until the component binds the service, and again after it is unbound.
     */
    private OBReportingDataService obReportingDataService;

    private static MIAnalyticsDataHolder instance;

    /**
     * To initialization.
     */
    private MIAnalyticsDataHolder() {
    }

    /**
     * To get the instance.
     *
     * @return the instance
     */
    public static synchronized MIAnalyticsDataHolder getInstance() {
        // Lazily created. The synchronized getInstance keeps concurrent first calls from making
        // two holders.
        if (instance == null) {
            instance = new MIAnalyticsDataHolder();
        }
        return instance;
    }

    /**
     * To set the Report data service instance.
     *
     * @param obReportingDataService OBReportingDataService instance.
     */
    public void setObReportingDataService(OBReportingDataService obReportingDataService) {
        this.obReportingDataService = obReportingDataService;
    }

    /**
     * To get the Report data service instance.
     *
     * @return obReportingDataService instance.
     */
    public OBReportingDataService getObReportingDataService() {
        return this.obReportingDataService;
    }
}
