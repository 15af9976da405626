/*
 * Publishes an authentication data extractor to the adaptive authentication scripts as an OSGi
 * component, and withdraws it when the component stops. The registry reference is mandatory, so
 * setJsFunctionRegistry runs before activate. activate then registers the extractor with the
 * sequence-handler subsystem under one fixed name. Because the reference is dynamic,
 * unsetJsFunctionRegistry may clear the field before deactivate runs. deactivate therefore
 * deregisters only while a registry is still held.
 */
package com.miverex.finance.open.banking.management.information.reporting.data.retriever.internal;

import com.miverex.finance.open.banking.management.information.reporting.data.retriever.service.AuthenticationDataRetrieverService;
import com.miverex.finance.open.banking.management.information.reporting.data.retriever.service.AuthenticationDataRetrieverServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.wso2.carbon.identity.application.authentication.framework.JsFunctionRegistry;

/**
 * Registers the authentication data extractor as a function of the adaptive authentication scripts.
 */
@Component(
        name = "open.banking.authentication.data.retriever.component",
        immediate = true)
public class AuthenticationDataRetrieverServiceComponent {

    private static Log log = LogFactory.getLog(AuthenticationDataRetrieverServiceComponent.class);
    /**
     * Scripts call the function by this name, and register and deRegister must use the same
     * string, or deactivation leaves the function registered.
     */
    private static final String AUTHENTICATION_DATA_EXTRACTOR = "authenticationDataExtractor";
    private JsFunctionRegistry jsFunctionRegistry;

    @Activate
    protected void activate(ComponentContext componentContext) {
        // The cast gives the method reference its target type, AuthenticationDataRetrieverService.
        // A new implementation instance is bound on each activation, so no extractor state
        // survives from an earlier one.
        jsFunctionRegistry.register(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER, AUTHENTICATION_DATA_EXTRACTOR,
                (AuthenticationDataRetrieverService) new AuthenticationDataRetrieverServiceImpl()
                        ::authenticationDataExtractor);
        // The guard skips building the debug message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Open banking authentication data retriever component is activated successfully.");
        }
    }

    /**
     * Mandatory and dynamic, so the component is not activated until a registry is available.
     *
     * @param jsFunctionRegistry JsFunctionRegistry
     */
    @Reference(service = JsFunctionRegistry.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetJsFunctionRegistry")
    public void setJsFunctionRegistry(JsFunctionRegistry jsFunctionRegistry) {
        // With the dynamic policy, the framework can replace or drop the registry while the
        // component stays active, so the field is the only place to read the current one.
        this.jsFunctionRegistry = jsFunctionRegistry;
    }

    /**
     * Unset JsFunctionRegistry.
     *
     * @param jsFunctionRegistry JsFunctionRegistry
     */
    public void unsetJsFunctionRegistry(JsFunctionRegistry jsFunctionRegistry) {
        // This leaves the field null, which deactivate checks for. Any other code that later uses
        // the field must check for null in the same way.
        this.jsFunctionRegistry = null;
    }

    @Deactivate
    protected void deactivate(ComponentContext componentContext) {
        // If the registry was unbound first, there is nothing to call deRegister on, so that step
        // is skipped.
        if (jsFunctionRegistry != null) {
            jsFunctionRegistry.deRegister(JsFunctionRegistry.Subsystem.SEQUENCE_HANDLER,
                    AUTHENTICATION_DATA_EXTRACTOR);
        }
        if (log.isDebugEnabled()) {
            log.debug("Open banking authentication data retriever component is deactivated");
        }
    }
}
