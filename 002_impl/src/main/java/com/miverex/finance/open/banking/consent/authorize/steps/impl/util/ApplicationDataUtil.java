/*
 * Reads the service-provider properties of an OAuth2 client in the current tenant and derives
 * display attributes from them. getServiceProviderProperties does the lookup and flattens the
 * properties into a name-to-value map. The other two public methods build on that map, so each
 * call repeats the lookup. A client with no service provider yields an empty map and empty
 * results, not an error.
 */
package com.miverex.finance.open.banking.consent.authorize.steps.impl.util;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.identity.application.common.IdentityApplicationManagementException;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.ServiceProviderProperty;
import org.wso2.carbon.identity.application.mgt.ApplicationManagementService;

import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.APP_NAME;
import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.APP_NAME_PREFIX;
import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.APP_ON_BEHALF_OF;
import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.APP_ON_BEHALF_OF_PREFIX;
import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.APP_ORG_NAME;
import static com.miverex.finance.open.banking.consent.authorize.steps.impl.util.ConsentConstants.APP_ORG_NAME_PREFIX;

public class ApplicationDataUtil {

    /**
     * Copies at most one value each for app name, organisation name and on-behalf-of; a prefix
     * with no matching property leaves its key out of the result.
     */
    public Map<String, String> getApplicationAttributesMap(String clientId) throws OpenBankingException {

        Map<String, String> attributeMap = new HashMap<>();
        Map<String, String> applicationAttributes = getServiceProviderProperties(clientId);
        // Matching is by prefix, so a property named, for example, "software_client_name_x" also
        // counts as the app name.
        getSingleAttributeByPrefix(applicationAttributes, APP_NAME_PREFIX)
                .ifPresent(appName -> attributeMap.put(APP_NAME, appName));

        getSingleAttributeByPrefix(applicationAttributes, APP_ORG_NAME_PREFIX)
                .ifPresent(orgName -> attributeMap.put(APP_ORG_NAME, orgName));

        getSingleAttributeByPrefix(applicationAttributes, APP_ON_BEHALF_OF_PREFIX)
                .ifPresent(onBehalfOf -> attributeMap.put(APP_ON_BEHALF_OF, onBehalfOf));

        return attributeMap;
    }

    public Optional<String> getApplicationDisplayName(String clientId) throws OpenBankingException {
        Map<String, String> applicationAttributes = getServiceProviderProperties(clientId);
        // Unlike the prefix lookups above, this needs the exact key and gives an empty Optional
        // when it is absent.
        return Optional.ofNullable(applicationAttributes.get("APIM_APPLICATION_NAME"));
    }

    /**
     * Retrieves service provider attributes related to a OAuth application.
     * @param clientId {@link String} oauth2 clientId
     * @return {@link Map} of attributes related to a Service Provider (OAuth Application)
     * @throws OpenBankingException openBankingException
     */
    public Map<String, String> getServiceProviderProperties(String clientId)
            throws OpenBankingException {
        Map<String, String> properties = new HashMap<>();
        Optional<ServiceProvider> serviceProvider;
        try {
            ApplicationManagementService managementService = (ApplicationManagementService)
                    PrivilegedCarbonContext.getThreadLocalCarbonContext()
                            .getOSGiService(ApplicationManagementService.class, null);
            // The client is looked up by its "oauth2" inbound key in the tenant domain of the
            // current thread's context; a null result becomes an empty Optional.
            serviceProvider = Optional.ofNullable(managementService.getServiceProviderByClientId(clientId,
                    "oauth2", PrivilegedCarbonContext.getThreadLocalCarbonContext()
                            .getTenantDomain(true)));
        } catch (IdentityApplicationManagementException e) {
            // The identity-management failure is wrapped, with its cause kept, so callers handle
            // one exception type.
            throw new OpenBankingException(String.format("Unable to retrieve service provider " +
                    "information for clientId %s", clientId), e);
        }

        // With no service provider the method returns the empty map instead of failing.
        if (serviceProvider.isPresent()) {
            ServiceProviderProperty[] serviceProviderProperties = serviceProvider.get().getSpProperties();
            for (ServiceProviderProperty serviceProviderProperty : serviceProviderProperties) {
                // If two properties share a name, the later one in the array overwrites the
                // earlier.
                properties.put(serviceProviderProperty.getName(), serviceProviderProperty.getValue());
            }
        }
        return properties;
    }

    private static Optional<String> getSingleAttributeByPrefix(Map<String, String> attributeMap, String prefix) {
        // The map given in is a HashMap, so when several keys share the prefix, which one
        // findFirst returns is not defined.
        return attributeMap.entrySet()
                .stream()
                .filter(e -> e.getKey().startsWith(prefix))
                .findFirst()
                .map(Map.Entry::getValue);
    }
}
