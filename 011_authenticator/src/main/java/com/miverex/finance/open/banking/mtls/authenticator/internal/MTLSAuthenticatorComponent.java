/*
 * OSGi declarative-services component that creates one OBMutualTLSClientAuthenticator on
 * activation and publishes it under the OAuthClientAuthenticator interface name, so the OAuth
 * framework can find it among the client authenticators. Deactivation withdraws that registration.
 * Separately, the framework binds an ApplicationIdentityService into the shared
 * MTLSAuthenticatorDataHolder singleton and clears it on unbind.
 */
package com.miverex.finance.open.banking.mtls.authenticator.internal;

import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;
import com.miverex.finance.open.banking.mtls.authenticator.OBMutualTLSClientAuthenticator;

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
import org.wso2.carbon.identity.oauth2.client.authentication.OAuthClientAuthenticator;

/**
 * Service component class for Open Banking Client Authenticator.
 */
@Component(
        name = "com.miverex.finance.open.banking.mtls.authenticator",
        immediate = true
)
public class MTLSAuthenticatorComponent {

    private BundleContext bundleContext;
    /**
     * Handle from activation; deactivate needs it to withdraw the authenticator, and null means
     * nothing is currently registered.
     */
    private ServiceRegistration<?> serviceRegistration;
    private static Log log = LogFactory.getLog(MTLSAuthenticatorComponent.class);

    @Activate
    protected void activate(ComponentContext context) {
        bundleContext = context.getBundleContext();
        OBMutualTLSClientAuthenticator clientAuthenticator = new OBMutualTLSClientAuthenticator();

        // Registered with no service properties, keyed by the interface's class-name string rather
        // than the class object.
        serviceRegistration = bundleContext.registerService(OAuthClientAuthenticator.class.getName(),
                clientAuthenticator, null);
        if (log.isDebugEnabled()) {
            log.debug("MTLS Authenticator package is activated ");
        }
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        // The null check and the reset make a second deactivate call, or one without a prior
        // registration, do nothing.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
        if (log.isDebugEnabled()) {
            log.debug("MTLS Authenticator package is deactivated");
        }
    }

    /**
     * MANDATORY holds back activation until an ApplicationIdentityService exists, and DYNAMIC lets
     * the framework swap it at runtime through the named unbind method without restarting the
     * component.
     */
    @Reference(
            name = "com.miverex.finance.open.banking.common.identity.ApplicationIdentityService",
            service = ApplicationIdentityService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetApplicationIdentityService"
    )
    protected void setApplicationIdentityService(ApplicationIdentityService identityService) {
        MTLSAuthenticatorDataHolder.getInstance().setIdentityService(identityService);
    }

    protected void unsetApplicationIdentityService(ApplicationIdentityService identityService) {
        // Leaves the holder empty, so readers of the identity service must expect null after
        // unbind.
        MTLSAuthenticatorDataHolder.getInstance().setIdentityService(null);
    }
}
