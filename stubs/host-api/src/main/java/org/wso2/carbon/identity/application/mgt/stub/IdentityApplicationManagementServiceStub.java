package org.wso2.carbon.identity.application.mgt.stub;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProvider;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SOAP client of the identity server's application admin service. The admin
 * service's applications are kept in the host's in-memory store, {@link #APPLICATIONS}, by name.
 */
public class IdentityApplicationManagementServiceStub extends Stub {

    /**
     * The identity server's applications, by application name.
     */
    public static final Map<String, ServiceProvider> APPLICATIONS = new ConcurrentHashMap<>();

    public IdentityApplicationManagementServiceStub(ConfigurationContext configurationContext, String endpoint)
            throws AxisFault {
        _serviceClient = new ServiceClient(configurationContext, null);
        _serviceClient.getOptions().setTo(new org.apache.axis2.addressing.EndpointReference(endpoint));
    }

    /**
     * @param applicationName name of the application
     * @return the application
     * @throws RemoteException when the service can't be reached
     * @throws IdentityApplicationManagementServiceIdentityApplicationManagementException when it is unknown
     */
    public ServiceProvider getApplication(String applicationName)
            throws RemoteException, IdentityApplicationManagementServiceIdentityApplicationManagementException {
        ServiceProvider serviceProvider = APPLICATIONS.get(applicationName);
        if (serviceProvider == null) {
            throw new IdentityApplicationManagementServiceIdentityApplicationManagementException(
                    "Application not found: " + applicationName);
        }
        return serviceProvider;
    }

    /**
     * @param serviceProvider the application, replaced by name
     * @throws RemoteException when the service can't be reached
     * @throws IdentityApplicationManagementServiceIdentityApplicationManagementException when it is unknown
     */
    public void updateApplication(ServiceProvider serviceProvider)
            throws RemoteException, IdentityApplicationManagementServiceIdentityApplicationManagementException {
        getApplication(serviceProvider.getApplicationName());
        APPLICATIONS.put(serviceProvider.getApplicationName(), serviceProvider);
    }

    /**
     * @param applicationName name of the application to remove
     * @throws RemoteException when the service can't be reached
     * @throws IdentityApplicationManagementServiceIdentityApplicationManagementException when it is unknown
     */
    public void deleteApplication(String applicationName)
            throws RemoteException, IdentityApplicationManagementServiceIdentityApplicationManagementException {
        getApplication(applicationName);
        APPLICATIONS.remove(applicationName);
    }
}
