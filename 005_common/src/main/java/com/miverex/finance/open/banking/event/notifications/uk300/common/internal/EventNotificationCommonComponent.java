/*
 * OSGi Declarative Services component that immediate = true activates as soon as it is satisfied,
 * not lazily on first lookup. Its activate and deactivate hooks only write debug log lines and
 * keep no state.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.common.internal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Component class of Open Banking Event-Notification-Common SDK.
 */
@Component(
        name = "open.banking.event.notification.common.component",
        immediate = true
)
public class EventNotificationCommonComponent {

    private static Log log = LogFactory.getLog(EventNotificationCommonComponent.class);

    /**
     * Called by the OSGi runtime on activation. The context argument is not read.
     */
    @Activate
    protected void activate(ComponentContext context) {

        // The guard skips the debug call entirely when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Open banking Event Notification Common component is activated successfully.");
        }
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {

        if (log.isDebugEnabled()) {
            log.debug("Open banking consent validation handler component is deactivated ");
        }
    }
}
