/*
 * OSGi declarative-services component that, on activation, puts the OBReportingDataServiceImpl
 * singleton into the service registry under the OBReportingDataService interface name, where other
 * bundles can look it up. Because it is marked immediate, it activates as soon as it is satisfied
 * rather than waiting for a consumer. Deactivation only logs.
 */
package com.miverex.finance.open.banking.management.information.reporting.common.internal;

import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;
import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Service component to register the OSGI service offered by the MI Common component.
 */
@Component(
        name = "open.banking.management.information.common.component",
        immediate = true
)
public class AnalyticsDataRetrieverServiceComponent {

    private static Log log = LogFactory.getLog(AnalyticsDataRetrieverServiceComponent.class);
    /**
     * Set during activation, and only activate reads it.
     */
    private BundleContext bundleContext;

    @SuppressWarnings({"unused"})
    @Activate
    protected void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();

        OBReportingDataService obReportingDataService = OBReportingDataServiceImpl.getInstance();
        // Registered with no service properties, so lookups match on the interface name alone.
        ServiceRegistration serviceRegistration = bundleContext.registerService(OBReportingDataService.class.getName(),
                obReportingDataService, null);
        // A null registration is logged as an error but does not stop activation.
        if (serviceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Analytics Data Retriever Service is registered successfully.");
            }
        } else {
            log.error("Analytics Data Retriever Service could not be registered");
        }
        if (log.isDebugEnabled()) {
            log.debug("Open banking Management Information Common component is activated successfully.");
        }
    }

    @SuppressWarnings("unused")
    @Deactivate
    protected void deactivate(ComponentContext componentContext) {
        if (log.isDebugEnabled()) {
            log.debug("Open banking Management Information Common component is deactivated");
        }
    }

}
