/*
 * Registers an OSGi component, started immediately, that takes an OBReportingDataService from the
 * service registry and stores it in the MIAnalyticsDataHolder singleton, where it can be read
 * through getInstance(). Both references are mandatory, so the framework activates the component
 * only once a RealmService and an OBReportingDataService are available; the realm service is
 * required but never stored. Activation and deactivation only write debug log lines.
 */
package com.miverex.finance.open.banking.management.information.reporting.data.publisher.internal;

import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.wso2.carbon.user.core.service.RealmService;

/**
 * To provide API invocation data.
 */
@Component(name = "open.banking.api.invocation.data.publisher.component", immediate = true)
public class APIInvocationDataPublisherServiceComponent {

    private static Log log = LogFactory.getLog(APIInvocationDataPublisherServiceComponent.class);

    @Activate
    protected void activate(ComponentContext context) {
        if (log.isDebugEnabled()) {
            log.debug("Open banking API Invocation Data Publisher component is activated successfully.");
        }
    }

    /**
     * With the dynamic policy a realm service can be swapped without restarting the component; if
     * none remains, the mandatory cardinality makes the framework deactivate it.
     */
    @Reference(
            name = "user.realmservice.default",
            service = org.wso2.carbon.user.core.service.RealmService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetRealmService")
    protected void setRealmService(RealmService rlmService) {

    }

    protected void unsetRealmService(RealmService realmService) {

    }

    @Deactivate
    protected void deactivate(ComponentContext context) {

        if (log.isDebugEnabled()) {
            log.debug("Open banking API Invocation Data Publisher component is deactivated ");
        }

    }

    /**
     * For a mandatory reference the bind method runs before activate, so the holder is filled by
     * the time activation logs.
     */
    @Reference(
            name = "AnalyticsDataRetrieverService",
            service = OBReportingDataService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetAnalyticDataRetrieverService")
    protected void setAnalyticDataRetrieverService(OBReportingDataService obReportingDataService) {

        // A rebind to a new service overwrites the held instance, which is why the unbind method
        // checks identity before clearing.
        MIAnalyticsDataHolder.getInstance().setObReportingDataService(obReportingDataService);
    }

    protected void unsetAnalyticDataRetrieverService(OBReportingDataService obReportingDataService) {

        // Clears the holder only if it still holds the unbound instance, so callers of
        // getObReportingDataService get null after an unbind with no replacement bound.
        if (MIAnalyticsDataHolder.getInstance().getObReportingDataService() == obReportingDataService) {
            MIAnalyticsDataHolder.getInstance().setObReportingDataService(null);
        }
    }

}
