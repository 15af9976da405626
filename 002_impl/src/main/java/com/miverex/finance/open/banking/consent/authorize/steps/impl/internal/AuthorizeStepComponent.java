/*
 * OSGi component activated as soon as its bundle resolves, with no wait for a consumer to request
 * it. Its activate and deactivate callbacks only write debug messages, hold no state and register
 * nothing themselves.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.internal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * This is the service component for the consent authorize steps
 */
@Component(
        name = "com.miverex.finance.open.banking.authorize.steps.AuthorizeStepComponent",
        immediate = true)
public class AuthorizeStepComponent {

    private static Log log = LogFactory.getLog(AuthorizeStepComponent.class);

    @Activate
    protected void activate(ComponentContext context) {
        // The isDebugEnabled guard skips the debug call entirely when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Authentication steps are registered successfully.");
        }
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        if (log.isDebugEnabled()) {
            log.debug("Authentication steps are deactivated");
        }
    }
}
