package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.internal;

import com.miverex.finance.open.banking.common.exception.ConsentMgtRuntimeException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.AccountsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.AccountsConsentMgtServiceImpl;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.PaymentsConsentMgtService;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service.PaymentsConsentMgtServiceImpl;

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
 * The service component class which would activate and deactivate the consent management services.
 */
@Component(name = "open.banking.consent.mgt.stet.v140.component", immediate = true)
public class ConsentMgtServiceComponent {

    private static Log log = LogFactory.getLog(ConsentMgtServiceComponent.class);
    private BundleContext bundleContext;
    private ConsentDataHolder dataHolder = ConsentDataHolder.getInstance();
    private ServiceRegistration serviceRegistration;
    private ServiceRegistration consentServiceRegistration;

    /**
     * Method is activated when the component started.
     *
     * @param ctxt ComponentContext
     */
    @Activate
    protected void activate(ComponentContext ctxt) {
        // Kept so the services below can be registered against this bundle.
        bundleContext = ctxt.getBundleContext();

        // Register Payments Consent Mgt Service
        PaymentsConsentMgtService paymentsConsentMgtService = new PaymentsConsentMgtServiceImpl();
        // The payments service is a new instance on each activation and is registered under its
        // interface name with no properties.
        serviceRegistration = bundleContext.registerService(
                PaymentsConsentMgtService.class.getName(), paymentsConsentMgtService, null);

        // A failed registration is only logged, and activation carries on with the accounts
        // service.
        if (serviceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Payment Consent Mgt Service is registered successfully.");
            }
        } else {
            log.error("Consent Mgt Service could not be registered");
        }

        // Register Account Consent Mgt Service
        AccountsConsentMgtServiceImpl accountsConsentMgtServiceimpl = AccountsConsentMgtServiceImpl.getInstance();

        // Unlike payments, the accounts service is the shared instance from getInstance.
        consentServiceRegistration = bundleContext.registerService(
                AccountsConsentMgtService.class.getName(), accountsConsentMgtServiceimpl, null);

        if (consentServiceRegistration != null) {
            if (log.isDebugEnabled()) {
                log.debug(" Account Consent Mgt Service is registered successfully.");
            }
        } else {
            log.error("Account Consent Mgt Service could not be registered");
        }

        //Make a call to JDBCPersistence manager to activate the data source
        try {
            // Called only so the data source gets initialised. On failure both services are
            // unregistered and the activation fails.
            JDBCPersistenceManager.getInstance();
        } catch (ConsentMgtRuntimeException e) {
            log.error("Error in initiating datasource for consent mgt.", e);
            unregisterServices();
            throw e;
        }
    }

    /**
     * Method is deactivated when the component deactivated.
     *
     * @param ctxt ComponentContext
     */
    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        // Unregisters the services registered in activate.
        unregisterServices();
        if (log.isDebugEnabled()) {
            log.debug("Consent Mgt component is deactivated ");
        }
    }

    private void unregisterServices() {
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
        if (consentServiceRegistration != null) {
            consentServiceRegistration.unregister();
            consentServiceRegistration = null;
        }
    }

    /**
     * Sets the realm service in the data holder.
     *
     * @param rlmService RealmService
     */
    @Reference(
            name = "user.realmservice.default",
            service = org.wso2.carbon.user.core.service.RealmService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetRealmService"
    )
    protected void setRealmService(RealmService rlmService) {
        // Catching Throwable keeps a binding failure from reaching the framework; it is only
        // logged. The debug message below is logged either way.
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
     * With the dynamic policy the service can be unbound and rebound without reactivating the
     * component. Once the bound service is removed, getRealmService throws until one is bound again.
     */
    protected void unsetRealmService(RealmService realmService) {
        if (ConsentDataHolder.getInstance().getRealmService() == realmService) {
            ConsentDataHolder.getInstance().setRealmService(null);
        }
    }

}
