package org.wso2.carbon.context;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Stand-in for the host's Carbon context: OSGi services looked up in the host's service registry,
 * which the host hands in when it starts.
 */
public class PrivilegedCarbonContext {

    private static final PrivilegedCarbonContext CONTEXT = new PrivilegedCarbonContext();
    private static volatile BundleContext bundleContext;

    /**
     * @return the current context
     */
    public static PrivilegedCarbonContext getThreadLocalCarbonContext() {
        return CONTEXT;
    }

    /**
     * Called by the host at start with its service registry.
     *
     * @param context the registry
     */
    public static void setBundleContext(BundleContext context) {
        bundleContext = context;
    }

    /**
     * @param resolve whether to resolve the domain from the tenant id (one tenant here)
     * @return the tenant domain of the current request: the host's only tenant, the super tenant
     */
    public String getTenantDomain(boolean resolve) {
        return "carbon.super";
    }

    /**
     * @param clazz service type
     * @return the service registered under that type, or null
     */
    public Object getOSGiService(Class clazz) {
        return getOSGiService(clazz, null);
    }

    /**
     * @param clazz service type
     * @param props service properties (not used for matching)
     * @return the service registered under that type, or null
     */
    public Object getOSGiService(Class clazz, Hashtable props) {
        try {
            Collection<ServiceReference<Object>> references =
                    bundleContext.getServiceReferences((Class<Object>) clazz, null);
            return references.isEmpty() ? null : bundleContext.getService(references.iterator().next());
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
