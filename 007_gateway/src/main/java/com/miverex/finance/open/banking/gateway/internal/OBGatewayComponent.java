/*
 * Wires the OB gateway into the OSGi runtime as an immediately activated declarative-services
 * component. Activation and deactivation only write debug logs. The container calls the bind
 * methods for the API manager configuration service and the application identity service, and each
 * bind method stores its service in the shared OBGatewayDataHolder singleton. The matching unbind
 * method resets that slot to null. Gateway handlers read these services from the holder, not from
 * this component.
 */
package com.miverex.finance.open.banking.gateway.internal;

import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.wso2.carbon.apimgt.impl.APIManagerConfigurationService;

/**
 * OB Gateway component.
 */
@Component(name = "com.miverex.finance.open.banking.gateway", immediate = true)
public class OBGatewayComponent {
    private static Log log = LogFactory.getLog(OBGatewayComponent.class);

    @Activate
    protected void activate(ComponentContext context) {

        if (log.isDebugEnabled()) {
            log.debug("OB Gateway component is activated ");
        }
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        if (log.isDebugEnabled()) {
            log.debug("Client registration validation handler is deactivated");
        }
    }

    /**
     * MANDATORY keeps the component unsatisfied until a configuration service exists; DYNAMIC lets
     * the container swap the service without deactivating the component, so holder readers may
     * briefly see null between an unbind and the next bind.
     */
    @Reference(
            name = "api.manager.config.service",
            service = org.wso2.carbon.apimgt.impl.APIManagerConfigurationService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetAPIManagerConfigurationService")
    protected void setAPIConfigurationService(APIManagerConfigurationService confService) {
        if (log.isDebugEnabled()) {
            log.debug("API manager configuration service bound to the OB Gateway component");
        }
        OBGatewayDataHolder.getInstance().setApiManagerConfigurationService(confService);
    }

    protected void unsetAPIManagerConfigurationService(APIManagerConfigurationService amcService) {
        if (log.isDebugEnabled()) {
            log.debug("API manager configuration service unbound from the OB Gateway component");
        }
        // Clearing the slot stops the holder from handing out a service the container has already
        // withdrawn.
        OBGatewayDataHolder.getInstance().setApiManagerConfigurationService(null);
    }

    /**
     * Same mandatory, dynamic binding as the configuration service; JwsSignatureHandler fetches
     * this service from the holder to load application signing certificates.
     */
    @Reference(
            name = "com.miverex.finance.open.banking.common.identity.ApplicationIdentityService",
            service = ApplicationIdentityService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetApplicationIdentityService"
    )
    protected void setApplicationIdentityService(ApplicationIdentityService identityService) {

        OBGatewayDataHolder.getInstance().setApplicationIdentityService(identityService);
    }

    protected void unsetApplicationIdentityService(ApplicationIdentityService identityService) {

        // After unbind, the holder returns null for this service until a new one is bound.
        OBGatewayDataHolder.getInstance().setApplicationIdentityService(null);
    }
}
