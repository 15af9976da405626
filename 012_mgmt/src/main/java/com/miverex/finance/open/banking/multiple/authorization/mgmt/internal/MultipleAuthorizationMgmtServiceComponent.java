/*
 * Starts the multiple-authorization module under OSGi Declarative Services. Because the component
 * is immediate, it activates as soon as its bundle is ready. Activation then publishes the shared
 * singleton service implementation in the OSGi service registry under the service interface name,
 * so other bundles can look it up by that name. Deactivation only writes a debug log.
 */
package com.miverex.finance.open.banking.multiple.authorization.mgmt.internal;

import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Component class
 *
 */
@Component(name = "com.miverex.finance.open.banking.multiple.authorization.mgmt", immediate = true)
public class MultipleAuthorizationMgmtServiceComponent {

    private static Log log = LogFactory.getLog(MultipleAuthorizationMgmtServiceComponent.class);
    private BundleContext bundleContext;

    @Activate
    protected void activate(ComponentContext context) {

        if (log.isDebugEnabled()) {
            log.debug("Open banking multiple authorization component is activated successfully.");
        }
        // registerService needs the bundle taken from the component context. The field keeps it,
        // though only activate reads it.
        bundleContext = context.getBundleContext();

        MultipleAuthorizationMgtService multipleAuthorizationMgtService = MultipleAuthorizationMgtServiceImpl
                .getInstance();

        // Registers with a null property dictionary, so lookups can match only on the interface
        // name.
        ServiceRegistration serviceRegistration = bundleContext.registerService(MultipleAuthorizationMgtService
                .class.getName(), multipleAuthorizationMgtService, null);

        if (serviceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug("Multiple Authorization Mgt Service is registered successfully.");
            }
        } else {
            log.error("Multiple Authorization Mgt Service could not be registered");
        }
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        if (log.isDebugEnabled()) {
            log.debug("Open banking multiple authorization component is deactivated ");
        }
    }
}
