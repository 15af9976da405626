/*
 * Looks up an application's registration in the identity server's application management SOAP
 * service and copies the parts callers need into a ServiceProviderDetails. Connection settings are
 * read once in the constructor from the API Manager configuration. Each lookup builds a fresh
 * Axis2 stub that authenticates with those settings, calls getApplication, and then pulls the
 * certificate, the jwksURI property and the full property list from the result. Any stub setup or
 * remote-call failure is rethrown as OpenBankingIdentityException.
 */
package com.miverex.finance.open.banking.common.identity.retirevers.sp;

import com.miverex.finance.open.banking.common.identity.ServiceProviderRetiriever;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.models.ServiceProviderDetails;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Optional;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.wso2.carbon.apimgt.impl.APIManagerConfiguration;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProviderProperty;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceIdentityApplicationManagementException;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;

/**
 * Gateway service provider retriever implementation.
 */
public class GatewayServiceProviderRetriever implements ServiceProviderRetiriever {

    /**
     * Key manager credentials and base URL, set once in the constructor and reused to authenticate
     * every stub this instance builds.
     */
    private String keyManagerUserName;
    private String keyManagerServiceUrl;
    private char[] keyMangerPassword;


    public GatewayServiceProviderRetriever(APIManagerConfiguration apiManagerConfiguration) {

        // The base URL is joined directly to the service name when a stub is built, so it must
        // already end with the path separator.
        this.keyManagerServiceUrl = apiManagerConfiguration.getFirstProperty("APIKeyValidator.ServerURL");
        this.keyManagerUserName = apiManagerConfiguration.getFirstProperty("APIKeyValidator.Username");
        this.keyMangerPassword = apiManagerConfiguration.getFirstProperty("APIKeyValidator.Password").toCharArray();
    }

    @Override
    public ServiceProviderDetails getServiceProviderDetails(String applicationName) throws OpenBankingIdentityException {

        IdentityApplicationManagementServiceStub serviceStub = getIdentityApplicationManagementService();
        ServiceProvider serviceProvider = null;
        try {

            // A remote error or an application-management error from the identity server stops the
            // lookup here, before any details are built.
            serviceProvider = serviceStub.getApplication(applicationName);
        } catch (RemoteException | IdentityApplicationManagementServiceIdentityApplicationManagementException e) {

            throw new OpenBankingIdentityException("Unable to call stub", e);
        }

        ServiceProviderDetails spDetails = new ServiceProviderDetails();
        spDetails.setCertificateContent(serviceProvider.getCertificateContent());
        // Left null when the application has no jwksURI property.
        spDetails.setJwksUrl(getJwksUri(serviceProvider).orElse(null));
        spDetails.setServiceProviderProperties(serviceProvider.getSpProperties());

        return spDetails;
    }

    /**
     * Builds a new authenticated stub on every call; it shares no connection or session with stubs
     * from earlier lookups.
     */
    private IdentityApplicationManagementServiceStub getIdentityApplicationManagementService()
            throws OpenBankingIdentityException {

        // Create the ConfigurationContext
        ConfigurationContext configContext = null;
        // For example, a base URL ending in "/services/" gives
        // ".../services/IdentityApplicationManagementService".
        String serviceEndPoint = keyManagerServiceUrl + "IdentityApplicationManagementService";
        IdentityApplicationManagementServiceStub adminStub;
        try {

            // With no repository path and no axis2.xml given, Axis2 builds a context from its
            // default settings.
            configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
            adminStub = null;
        } catch (AxisFault axisFault) {
            throw new OpenBankingIdentityException("Unable to create Configuration Context", axisFault);
        }

        try {
            adminStub = new IdentityApplicationManagementServiceStub(configContext, serviceEndPoint);
        } catch (AxisFault axisFault) {
            throw new OpenBankingIdentityException(
                    String.format("Unable to instantiate admin Service stub %s", "IdentityApplicationManagementService"),
                    axisFault);
        }
        ServiceClient client = adminStub._getServiceClient();
        Options option = client.getOptions();
        // Clears any cookie already in the client options, so authentication comes only from the
        // basic credentials set below.
        option.setProperty("Cookie", null);
        HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
        auth.setUsername(keyManagerUserName);
        auth.setPassword(String.valueOf(keyMangerPassword));
        // Preemptive mode sends the credentials with the first request instead of waiting for a
        // 401 challenge.
        auth.setPreemptiveAuthentication(true);
        option.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
        option.setManageSession(true);
        return adminStub;
    }

    /**
     * Returns the value of the first property whose name is exactly "jwksURI", or an empty
     * Optional if there is no such property.
     */
    private Optional<String> getJwksUri(ServiceProvider serviceProvider) {

        Optional<ServiceProviderProperty> serviceProviderProperty = Arrays.stream(serviceProvider.getSpProperties())
                .filter(property -> property.getName().equals("jwksURI")).findFirst();

        return serviceProviderProperty.map(ServiceProviderProperty::getValue);
    }
}
