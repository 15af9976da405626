/*
 * Publishes the consent management services in the OSGi registry when the component activates. It
 * registers the payments, accounts and funds confirmation consent services, an OAuth token
 * validation service, a consent validation service and three payment file validators. Each
 * registration is kept so that deactivate can withdraw it. Dynamic references feed the shared
 * ConsentDataHolder: the realm service is stored there, the OAuth2 binding passes through to a
 * setter that stores nothing, and every bound PaymentFileValidator is added to or removed from the
 * holder's static validator list.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.internal;

import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.service.OAuthTokenValidationService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.OAuthTokenValidationServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentFileHashValidator;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentFileNoOfTransactionsValidator;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentFileTotalPaymentSumValidator;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.PaymentFileValidator;
import com.miverex.finance.open.banking.uk.consent.validation.service.ConsentValidationService;
import com.miverex.finance.open.banking.uk.consent.validation.service.impl.ConsentValidationServiceImpl;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Service component.
 */
@Component(
        name = "open.banking.consent.mgt.component",
        immediate = true
)
public class ConsentMgtServiceComponent {


    private static Log log = LogFactory.getLog(ConsentMgtServiceComponent.class);

    private ConsentDataHolder dataHolder = ConsentDataHolder.getInstance();

    private static RealmService realmService;
    /**
     * Set at the start of activate; every registration in that method goes through it.
     */
    private BundleContext bundleContext;
    /**
     * Holds every registration from activate, null ones included, so that deactivate can
     * unregister them; it is final and is cleared rather than replaced.
     */
    private final List<ServiceRegistration> serviceRegistrations = new ArrayList<>();

    @Activate
    protected void activate(ComponentContext context) {

        // Must come first, because each registerService call below uses this context.
        this.bundleContext = context.getBundleContext();

        // The shared singleton is registered under the interface name with no service properties.
        PaymentsConsentMgtService paymentsConsentMgtService = PaymentsConsentMgtServiceImpl.getInstance();
        ServiceRegistration serviceRegistration = bundleContext.registerService(PaymentsConsentMgtService.class.
                getName(), paymentsConsentMgtService, null);
        // Added before the null check, so the list can hold nulls; deactivate skips them.
        serviceRegistrations.add(serviceRegistration);
        if (serviceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Payment Consent Mgt Service is registered successfully.");
            }
        } else {
            // A failed registration is only logged, and activation goes on with the remaining
            // services.
            log.error("Consent Mgt Service could not be registered");
        }

        // Same pattern as the payments service: a singleton, registered by interface name, with
        // its registration recorded.
        AccountsConsentMgtServiceImpl accountsConsentMgtService = AccountsConsentMgtServiceImpl.getInstance();
        ServiceRegistration consentServiceRegistration = bundleContext.registerService(AccountsConsentMgtService.class.
                getName(), accountsConsentMgtService, null);
        serviceRegistrations.add(consentServiceRegistration);
        if (consentServiceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Account Consent Mgt Service is registered successfully.");
            }
        } else {
            log.error("Account Consent Mgt Service could not be registered");
        }

        FundsConfirmationConsentMgtService fundsConfirmationConsentMgtService =
                FundsConfirmationConsentMgtServiceImpl.getInstance();
        ServiceRegistration fundsConfirmationConsentServiceRegistration =
                bundleContext.registerService(FundsConfirmationConsentMgtService.class.
                getName(), fundsConfirmationConsentMgtService, null);
        serviceRegistrations.add(fundsConfirmationConsentServiceRegistration);
        if (fundsConfirmationConsentServiceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Funds Confirmation Consent Mgt Service is registered successfully.");
            }
        } else {
            log.error("Funds Confirmation Consent Mgt Service could not be registered");
        }

        // A new instance is created on each activation, unlike the singletons registered above.
        OAuthTokenValidationService oauthTokenValidationService = new OAuthTokenValidationServiceImpl();
        ServiceRegistration oauthServiceRegistration = bundleContext.registerService(OAuthTokenValidationService.class.
                getName(), oauthTokenValidationService, null);
        serviceRegistrations.add(oauthServiceRegistration);
        if (oauthServiceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug("Oauth Token Validation Service is registered successfully.");
            }
        } else {
            log.error("Oauth Token Validation Service could not be registered");
        }

        ConsentValidationService consentValidationService = ConsentValidationServiceImpl.getInstance();

        ServiceRegistration consentValidationServiceRegistration =
                bundleContext.registerService(ConsentValidationService.class.getName(), consentValidationService,
                        null);
        serviceRegistrations.add(consentValidationServiceRegistration);

        if (consentValidationServiceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug("Consent Validation Service is registered successfully.");
            }
        } else {
            // Unlike the other services, a failed registration here is logged only at debug level.
            if (log.isDebugEnabled()) {
                log.debug("Consent Validation Service isn't registered");
            }
        }

        // These three registrations are kept for deactivate. Because this component also references
        // PaymentFileValidator with MULTIPLE cardinality, the framework binds each one back
        // through setPaymentFileValidators, which is how they reach the holder's static list.
        PaymentFileValidator paymentFileHashValidator = new PaymentFileHashValidator();
        // The three validators share one interface name, so a lookup by that name can return any
        // of them.
        serviceRegistrations.add(
                bundleContext.registerService(PaymentFileValidator.class.getName(), paymentFileHashValidator, null));

        PaymentFileValidator paymentFileNoOfTransactionsValidator = new PaymentFileNoOfTransactionsValidator();
        serviceRegistrations.add(bundleContext.registerService(PaymentFileValidator.class.getName(),
                paymentFileNoOfTransactionsValidator, null));

        PaymentFileValidator paymentFileTotalPaymentSumValidator = new PaymentFileTotalPaymentSumValidator();
        serviceRegistrations.add(bundleContext.registerService(PaymentFileValidator.class.getName(),
                paymentFileTotalPaymentSumValidator, null));
    }

    /**
     * Unregisters the services registered in activate. The holder keeps its other state.
     */
    @Deactivate
    protected void deactivate(ComponentContext ctxt) {

        // Null entries come from registrations that failed in activate and have nothing to
        // unregister.
        for (ServiceRegistration registration : serviceRegistrations) {
            if (registration != null) {
                try {
                    registration.unregister();
                } catch (IllegalStateException e) {
                    // unregister throws IllegalStateException if the registration is already gone;
                    // the exception is logged and the loop continues, so the remaining
                    // registrations are still withdrawn.
                    log.debug("Service already unregistered", e);
                }
            }
        }
        // Cleared so that a later activation starts with an empty list and does not try to
        // unregister stale registrations.
        serviceRegistrations.clear();

        if (log.isDebugEnabled()) {
            log.debug("Consent Mgt component is deactivated ");
        }

    }

    /**
     * Because the reference is MANDATORY, the component activates only once a RealmService is
     * available; the DYNAMIC policy lets the service be rebound without restarting the component.
     */
    @Reference(
            name = "user.realmservice.default",
            service = org.wso2.carbon.user.core.service.RealmService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetRealmService"
    )
    protected void setRealmService(RealmService rlmService) {

        // Throwable is caught, so a failure here is only logged and the debug message below is
        // still written.
        try {
            ConsentDataHolder.getInstance().setRealmService(rlmService);
        } catch (Throwable e) {
            log.error("Error occurred while activating Consent management Service Component", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Consent management bundle is activated");
        }
    }

    protected void unsetRealmService(RealmService realmService) {

        // Once the bound service is removed, getRealmService on the holder throws until a service is
        // bound again.
        if (ConsentDataHolder.getInstance().getRealmService() == realmService) {
            // The holder is cleared only when it holds the service being unbound, so a newer
            // service bound in a swap is not dropped.
            ConsentDataHolder.getInstance().setRealmService(null);
        }
    }

    /**
     * The reference is mandatory, so the component waits for an OAuth2TokenValidationService even
     * though the holder keeps no copy of it.
     */
    @Reference(
            name = "identity.oauth.default",
            service = OAuth2TokenValidationService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetOAuth2Service"
    )
    protected void setOAuth2Service(OAuth2TokenValidationService oAuth2ValidationService) {

        try {
            // The holder's setter stores nothing; callers get the service through
            // getOAuth2ValidationService, which looks it up from the thread-local carbon context.
            ConsentDataHolder.getInstance().setOAuth2ValidationService(oAuth2ValidationService);
        } catch (Throwable e) {
            log.error("Error occurred while activating Consent Management Service Component", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Claim Management Core bundle is activated");
        }
    }

    protected void unsetOAuth2Service(OAuth2TokenValidationService oAuth2TokenValidationService) {

        // Passing null has no effect, because the holder's setter ignores its argument.
        ConsentDataHolder.getInstance().setOAuth2ValidationService(null);
    }

    /**
     * MULTIPLE allows zero or more validators; this includes the three registered in activate and
     * any that other bundles register.
     */
    @Reference(
            name = "payment.file.validator",
            service = PaymentFileValidator.class,
            cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetPaymentFileValidators"
    )
    protected void setPaymentFileValidators(PaymentFileValidator paymentFileValidator) {

        if (log.isDebugEnabled()) {
            log.debug("Adding Payment File Validators : " + paymentFileValidator.getName());
        }
        // Appended to the holder's static list, and duplicates are not checked.
        ConsentDataHolder.addPaymentFileValidators(paymentFileValidator);
    }

    protected void unsetPaymentFileValidators(PaymentFileValidator paymentFileValidator) {

        if (log.isDebugEnabled()) {
            log.debug("Un setting Payment File Validators : " + paymentFileValidator.getName());
        }
        // List.remove(Object) removes only the first element equal to the argument.
        ConsentDataHolder.getPaymentFileValidators().remove(paymentFileValidator);
    }
}
