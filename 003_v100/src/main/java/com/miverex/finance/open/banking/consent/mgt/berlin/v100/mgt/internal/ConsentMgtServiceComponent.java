/*
 * OSGi Declarative Services component, activated immediately, that publishes the payments and
 * accounts consent management singletons as OSGi services on activation and withdraws them on
 * deactivation. Bound references feed the shared ConsentDataHolder singleton, from which other
 * code reads the RealmService through getRealmService. The OAuth2 binding passes through to a
 * holder setter that stores nothing. The two ServiceRegistration fields carry state from activate
 * to deactivate, so deactivate can only release what activate registered.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.internal;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.AccountsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service.PaymentsConsentMgtServiceImpl;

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
import org.wso2.carbon.identity.oauth2.OAuth2TokenValidationService;
import org.wso2.carbon.user.core.service.RealmService;

/**
 * Registers Consent Mgt Services.
 */
@Component(
        name = "open.banking.consent.mgt.berlin.v100.component",
        immediate = true
)
public class ConsentMgtServiceComponent {

    private static Log log = LogFactory.getLog(ConsentMgtServiceComponent.class);
    private static RealmService realmService;
    private ConsentDataHolder dataHolder = ConsentDataHolder.getInstance();
    private BundleContext bundleContext;
    /**
     * Holds the payments service registration; consentServiceRegistration holds the accounts one.
     * Both are released and reset to null in deactivate.
     */
    private ServiceRegistration serviceRegistration;
    private ServiceRegistration consentServiceRegistration;


    @Activate
    protected void activate(ComponentContext context) {
        bundleContext = context.getBundleContext();

        // Registered under the interface's class name with no service properties, so consumers
        // look it up by PaymentsConsentMgtService and always receive the same singleton instance.
        PaymentsConsentMgtService paymentsConsentMgtService = PaymentsConsentMgtServiceImpl.getInstance();
        serviceRegistration = bundleContext.
                registerService(PaymentsConsentMgtService.class.getName(), paymentsConsentMgtService, null);
        // A null handle is only logged; activation carries on and still registers the accounts
        // service below.
        if (serviceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Payment Consent Mgt Service is registered successfully.");
            }
        } else {
            log.error("Consent Mgt Service could not be registered");
        }

        // Same pattern as the payments service, registered whether or not the payments
        // registration succeeded.
        AccountsConsentMgtServiceImpl accountsConsentMgtServiceimpl = AccountsConsentMgtServiceImpl.getInstance();
        consentServiceRegistration = bundleContext.
                registerService(AccountsConsentMgtService.class.getName(), accountsConsentMgtServiceimpl, null);
        if (consentServiceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Account Consent Mgt Service is registered successfully.");
            }
        } else {
            log.error("Account Consent Mgt Service could not be registered");
        }


    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {

        // Each handle is checked and then set to null, so a registration that is missing or
        // already released is skipped instead of being unregistered twice.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
        if (consentServiceRegistration != null) {
            consentServiceRegistration.unregister();
            consentServiceRegistration = null;
        }
        if (log.isDebugEnabled()) {
            log.debug("Consent Mgt component is deactivated ");
        }
    }

    /**
     * MANDATORY means the component is not activated until a RealmService is bound; DYNAMIC lets
     * that service be replaced while the component stays active, with unsetRealmService called for
     * the outgoing instance.
     */
    @Reference(
            name = "user.realmservice.default",
            service = org.wso2.carbon.user.core.service.RealmService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetRealmService"
    )
    protected void setRealmService(RealmService rlmService) {

        // Any Throwable from the holder is logged and swallowed, so this bind callback never
        // throws back to the framework.
        try {
            ConsentDataHolder.getInstance().setRealmService(rlmService);
        } catch (Throwable e) {
            log.error("Error occurred while activating Consent management Service Component", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Consent management bundle is activated");
        }
    }

    /**
     * The reference-identity check only clears the holder when the departing service is the one it
     * holds, so a replacement that is already stored is not wiped.
     */
    protected void unsetRealmService(RealmService realmService) {

        // When the bound RealmService is removed, ConsentDataHolder.getRealmService throws until a new
        // RealmService is bound.
        if (ConsentDataHolder.getInstance().getRealmService() == realmService) {
            ConsentDataHolder.getInstance().setRealmService(null);
        }
    }

    /**
     * Sets the OAuth2Service
     *
     * @param oAuth2ValidationService Instance of OAuth2Service
     */
    @Reference(
            name = "identity.oauth.default",
            service = OAuth2TokenValidationService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetOAuth2Service")
    protected void setOAuth2Service(OAuth2TokenValidationService oAuth2ValidationService) {

        try {
            // The holder's setter ignores its argument, and getOAuth2ValidationService looks the
            // service up from the thread-local Carbon context on each call. The binding therefore
            // mainly serves the MANDATORY activation requirement.
            ConsentDataHolder.getInstance().setOAuth2ValidationService(oAuth2ValidationService);
        } catch (Throwable e) {
            log.error("Error occurred while activating Consent Management Service Component", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Claim Management Core bundle is activated");
        }
    }

    /**
     * Unset OAuth2Service
     *
     * @param oAuth2TokenValidationService Instance of OAuth2Service
     */
    protected void unsetOAuth2Service(OAuth2TokenValidationService oAuth2TokenValidationService) {

        // Like the bind call, this stores nothing, so the holder keeps resolving the service from
        // the Carbon context.
        ConsentDataHolder.getInstance().setOAuth2ValidationService(null);
    }

}
