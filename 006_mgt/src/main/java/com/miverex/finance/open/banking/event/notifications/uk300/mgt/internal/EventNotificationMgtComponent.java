/*
 * OSGi Declarative Services component activated eagerly. Activation registers the
 * TppNotificationService singleton under its interface name, then initialises the JDBC persistence
 * singleton. If the datasource fails, the registration is withdrawn and activation fails. The
 * mandatory RealmService reference keeps the component from starting until a realm service is
 * available, though its bind methods store nothing.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.internal;

import com.miverex.finance.open.banking.common.exception.ConsentMgtRuntimeException;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.service.TppNotificationService;
import com.miverex.finance.open.banking.event.notifications.uk300.mgt.service.TppNotificationServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.wso2.carbon.user.core.service.RealmService;

/**
 * Open Banking Notification Manager backend component.
 */
@Component(
        name = "open.banking.event.notification.mgt.component",
        immediate = true
)

public class EventNotificationMgtComponent {

    private BundleContext bundleContext;
    /**
     * Kept so deactivate can withdraw the service; it is null before activation and after
     * deactivation.
     */
    private ServiceRegistration serviceRegistration;
    private static Log log = LogFactory.getLog(EventNotificationMgtComponent.class);

    /**
     * The service is registered before the datasource is set up. A datasource failure unregisters
     * it again and fails the activation.
     */
    @Activate
    protected void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
        TppNotificationService tppNotificationService = TppNotificationServiceImpl.getInstance();
        // Registered with no service properties, before the datasource check, so the service is
        // briefly visible before persistence is ready.
        serviceRegistration = bundleContext.registerService(TppNotificationService.class.getName(),
                tppNotificationService, null);

        if (serviceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Event Notification Mgt Service is registered successfully.");
            }
        } else {
            log.error("Event Notification Service could not be registered");
        }

        try {
            // Called only for its side effect of setting up the datasource; the returned instance
            // is discarded.
            JDBCPersistenceManager.getInstance();
        } catch (ConsentMgtRuntimeException exception) {
            log.error("Error in initiating datasource for open-banking.", exception);
            // Unregisters the service published above so no consumer is left holding it without a
            // datasource; the rethrow then makes activation fail.
            deactivate(componentContext);
            throw exception;
        }

        if (log.isDebugEnabled()) {
            log.debug("Event Notification component is activated successfully.");
        }
    }

    /**
     * MANDATORY cardinality keeps this component unsatisfied until a RealmService is bound.
     * DYNAMIC policy lets a replacement be bound without restarting the component.
     */
    @Reference(name = "user.realmservice.default", service = org.wso2.carbon.user.core.service.RealmService.class, cardinality
            = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, unbind = "unsetRealmService")
    protected void setRealmService(RealmService realmService) {

    }

    protected void unsetRealmService(RealmService realmService) {

    }

    @Deactivate
    protected void deactivate(ComponentContext componentContext) {
        // The null check and reset mean a second call does nothing, for example after the failure
        // path in activate has already run it.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
        if (log.isDebugEnabled()) {
            log.debug("Open banking Event Notification Mgt component is deactivated ");
        }
    }
}
