/*
 * Registers open-banking common services when the OSGi runtime activates it: it publishes the
 * ApplicationIdentityService singleton, exposes three status checks to the sequence handler
 * subsystem as the script functions isTRAEnabled, isMIEnabled and isACREnabled, and forces the
 * JDBC persistence manager to set up its data source. The runtime injects the function registry
 * and the API manager configuration service through the bind methods, and the configuration
 * service is forwarded to the shared data holder. Failures in function registration and in
 * data-source setup are logged without aborting activation. Deactivation removes the same three
 * functions and withdraws the identity service.
 */
package com.miverex.finance.open.banking.common.internal;

import com.miverex.finance.open.banking.common.exception.ConsentMgtRuntimeException;
import com.miverex.finance.open.banking.common.function.GetACRStatus;
import com.miverex.finance.open.banking.common.function.GetMIReportingStatus;
import com.miverex.finance.open.banking.common.function.GetStatusFunction;
import com.miverex.finance.open.banking.common.function.GetTRAStatus;
import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;
import com.miverex.finance.open.banking.common.persistence.JDBCPersistenceManager;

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
import org.wso2.carbon.apimgt.impl.APIManagerConfigurationService;
import org.wso2.carbon.identity.application.authentication.framework.JsFunctionRegistry;
import org.wso2.carbon.user.core.service.RealmService;

/**
 * immediate = true makes the runtime activate the component as soon as its mandatory references
 * are bound, rather than waiting for a consumer, so the script functions and identity service
 * appear at startup.
 */
@Component(
        name = "com.miverex.finance.open.banking.common",
        immediate = true)
public class OpenbankingCommonServiceComponent {

    private static Log log = LogFactory.getLog(OpenbankingCommonServiceComponent.class);
    private BundleContext bundleContext;
    /**
     * Bound through the mandatory dynamic reference below before activate runs; cleared on unbind,
     * which is why deactivate checks it for null.
     */
    private JsFunctionRegistry jsFunctionRegistry;
    // For checking if MI reporting is enabled, used with sequence handler
    private GetMIReportingStatus getMIReportingStatus;

    // For checking if Account Consent Revalidation is enabled, used with sequence handler
    private GetACRStatus getACRStatus;

    // For checking if Transaction Risk Analysis is enabled, used with sequence handler
    private GetTRAStatus getTRAStatus;

    /**
     * Kept so deactivate can unregister the identity service; null means nothing is registered.
     */
    private ServiceRegistration identityServiceReg;

    @Activate
    protected void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
        ApplicationIdentityService applicationIdentityService = ApplicationIdentityService.getInstance();
        // Registered with null properties under the class name, so consumers look it up by
        // ApplicationIdentityService's name.
        identityServiceReg = bundleContext.registerService(
                ApplicationIdentityService.class.getName(), applicationIdentityService, null);
        try {
            // The status objects are kept in fields so the method references registered below stay
            // bound to these instances.
            getMIReportingStatus = new GetMIReportingStatus();
            getACRStatus = new GetACRStatus();
            getTRAStatus = new GetTRAStatus();
            // The cast gives each method reference the GetStatusFunction functional type; the
            // three names registered here must match the ones removed in deactivate.
            jsFunctionRegistry.register(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER, "isTRAEnabled",
                    (GetStatusFunction) getTRAStatus::getStatus);
            jsFunctionRegistry.register(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER, "isMIEnabled",
                    (GetStatusFunction) getMIReportingStatus::getStatus);
            jsFunctionRegistry.register(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER, "isACREnabled",
                    (GetStatusFunction) getACRStatus::getStatus);
            if (log.isDebugEnabled()) {
                log.info("Get Status Function component bundle activated");
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a failed function registration from aborting activation;
            // the identity service registered above stays in place and the data source is still
            // initialized below.
            log.error("Get Status Function component bundle activation Failed", e);
        }

        if (identityServiceReg != null) {
            if (log.isDebugEnabled()) {
                log.debug("Application Identity Service is registered successfully.");
            }
        } else {
            log.error("Application Identity Service could not be registered");
        }

        try {
            // Called only for its side effect: the first getInstance looks up the data source and
            // may create consent tables; if that fails the instance stays unset, so a later
            // getInstance tries again.
            JDBCPersistenceManager.getInstance();
        } catch (ConsentMgtRuntimeException e) {
            log.error("Error in initiating datasource for open-banking.");
        }
        if (log.isDebugEnabled()) {
            log.debug("Open banking common component is activated successfully.");
        }
    }

    /**
     * Set the RealmService implementation instance which is highly available.
     *
     * @param rlmService The instance of RealmService.
     */
    @Reference(name = "user.realmservice.default",
            service = org.wso2.carbon.user.core.service.RealmService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetRealmService")
    protected void setRealmService(RealmService rlmService) {
        // Do Nothing
    }

    /**
     * Unset the RealmService implementation instance which is highly available.
     *
     * @param realmService The instance of RealmService.
     */
    protected void unsetRealmService(RealmService realmService) {
        // Do nothing
    }

    /**
     * Set the ApiManagerConfigurationService.
     *
     * @param confService The instance of ApiManagerConfigurationService.
     */
    @Reference(name = "api.manager.config.service",
            service = org.wso2.carbon.apimgt.impl.APIManagerConfigurationService.class,
            cardinality = ReferenceCardinality.OPTIONAL,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetAPIManagerConfigurationService")
    protected void setAPIConfigurationService(APIManagerConfigurationService confService) {
        if (log.isDebugEnabled()) {
            log.debug("API manager configuration service bound to the OB Common component");
        }
        // Passed to the shared holder instead of a field; the reference is optional, so activation
        // does not wait for it and readers of the holder may get null.
        OpenBankingCommonDataHolder.getInstance().setApiManagerConfigurationService(confService);
    }


    @Reference(service = JsFunctionRegistry.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetJsFunctionRegistry")
    public void setJsFunctionRegistry(JsFunctionRegistry jsFunctionRegistry) {
        this.jsFunctionRegistry = jsFunctionRegistry;
    }

    /**
     * Unset JsFunctionsRegistry.
     *
     * @param jsFunctionRegistry JsFunctionRegistry
     */
    public void unsetJsFunctionRegistry(JsFunctionRegistry jsFunctionRegistry) {
        // After this, deactivate skips deregistering the script functions, since it only does so
        // while the registry is set.
        this.jsFunctionRegistry = null;
    }
    /**
     * Unset the ApiManagerConfigurationService.
     *
     * @param amcService The instance of ApiManagerConfigurationService.
     */
    protected void unsetAPIManagerConfigurationService(APIManagerConfigurationService amcService) {
        if (log.isDebugEnabled()) {
            log.debug("API manager configuration service unbound from the OB Common component");
        }
        // Cleared so readers of the holder do not keep using a service that has been withdrawn.
        OpenBankingCommonDataHolder.getInstance().setApiManagerConfigurationService(null);
    }

    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        if (jsFunctionRegistry != null) {
            // Removes exactly the names registered in activate; a name added there must be removed
            // here too.
            jsFunctionRegistry.deRegister(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER, "isTRAEnabled");
            jsFunctionRegistry.deRegister(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER, "isMIEnabled");
            jsFunctionRegistry.deRegister(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER, "isACREnabled");
        }
        if (identityServiceReg != null) {
            identityServiceReg.unregister();
            // Nulled so a repeated deactivate does not unregister the same registration twice.
            identityServiceReg = null;
        }
        if (log.isDebugEnabled()) {
            log.debug("Open banking common component is deactivated ");
        }
    }

}
