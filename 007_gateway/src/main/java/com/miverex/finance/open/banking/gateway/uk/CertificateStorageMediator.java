/*
 * Once a call ends with HTTP status 200, fetches a transport certificate through the message's
 * JWKS endpoint and stores it in the named service provider via the identity application
 * management admin service. Credentials and the server URL come from the APIKeyValidator settings,
 * and getIdentityApplicationManagementService builds a stub that authenticates with preemptive
 * basic auth. Any other status passes through with true; stub creation, fetch, update or
 * certificate errors are logged and return false.
 */
package com.miverex.finance.open.banking.gateway.uk;

import com.miverex.finance.open.banking.common.exception.ClientRegistrationFailureException;
import com.miverex.finance.open.banking.common.util.client.registration.Utils;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import org.apache.axiom.om.util.Base64;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.wso2.carbon.apimgt.impl.APIManagerConfiguration;
import org.wso2.carbon.apimgt.impl.internal.ServiceReferenceHolder;
import org.wso2.carbon.identity.application.common.model.xsd.ServiceProvider;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceIdentityApplicationManagementException;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;

/**
 * This mediator stores the transport certificate taken from the JWKS endpoint in the service provider.
 */
public class CertificateStorageMediator extends AbstractMediator {

    private static final Log log = LogFactory.getLog(CertificateStorageMediator.class);

    public boolean mediate(MessageContext messageContext) {

        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext).
                getAxis2MessageContext();

        // Only an HTTP_SC whose string form is exactly "200" triggers storage, and the property
        // must be present, since toString on null throws.
        if (axis2MessageContext.getProperty("HTTP_SC").toString().equals("200")) {
            String applicationName = messageContext.getProperty("applicationName").toString();
            String jwksEndpoint = messageContext.getProperty("jwksEndpoint").toString();

            APIManagerConfiguration config = ServiceReferenceHolder.getInstance().
                    getAPIManagerConfigurationService().getAPIManagerConfiguration();
            String adminUsername = config.getFirstProperty("APIKeyValidator.Username");
            // The password is kept as a char array up to the stub builder, which turns it back
            // into a String for the authenticator.
            char[] adminPassword = config.getFirstProperty("APIKeyValidator.Password").toCharArray();
            String apimServices = config.getFirstProperty("APIKeyValidator.ServerURL");

            IdentityApplicationManagementServiceStub adminStub = null;
            try {
                adminStub = getIdentityApplicationManagementService(adminUsername, adminPassword, apimServices);
            } catch (AxisFault axisFault) {
                log.error("Error while creating IdentityApplicationManagementServiceStub ", axisFault);
            }
            // A null stub here means creating it raised an AxisFault, already logged above.
            if (adminStub == null) {
                return false;
            }

            ServiceProvider currentService;
            try {
                // Read, modify, write: the fetched provider is sent back whole, so its other
                // fields keep their fetched values and only the certificate changes.
                currentService = adminStub.getApplication(applicationName);
                // The value from Utils.getTransportCertificate is decoded as Base64 and stored as
                // UTF-8 text.
                String cert = new String(Base64.decode(Utils.getTransportCertificate(jwksEndpoint)),
                        StandardCharsets.UTF_8);
                currentService.setCertificateContent(cert);
                adminStub.updateApplication(currentService);
            } catch (RemoteException e) {
                log.error("Connection error when fetching application " + applicationName, e);
                return false;
            } catch (IdentityApplicationManagementServiceIdentityApplicationManagementException e) {
                log.error("Identity Exception fetching application " + applicationName, e);
                return false;
            } catch (ClientRegistrationFailureException e) {
                log.error("Error while encoding the certificate content");
                return false;
            }

            return true;

        } else {
            // Non-200 responses are left untouched and mediation goes on.
            return true;
        }
    }

    /**
     * Creates an admin stub for the given server, with credentials sent preemptively on every
     * request.
     */
    private IdentityApplicationManagementServiceStub getIdentityApplicationManagementService(String userName,
                                                                                             char[] password,
                                                                                             String serverURL)
            throws AxisFault {

        // Create new stub using the config and service URL provided
        ConfigurationContext configContext = ConfigurationContextFactory.
                createConfigurationContextFromFileSystem(null, null);

        // The service name is appended with no separator, so serverURL must end in a slash, as in
        // .../services/ giving .../services/IdentityApplicationManagementService.
        String serviceEndPoint = serverURL + "IdentityApplicationManagementService";
        IdentityApplicationManagementServiceStub applicationAdminStub = new IdentityApplicationManagementServiceStub
                (configContext, serviceEndPoint);

        ServiceClient client = applicationAdminStub._getServiceClient();
        Options option = client.getOptions();
        // Clears any stored cookie so the stub starts without an old session, while
        // setManageSession below keeps the session across this stub's getApplication and
        // updateApplication calls.
        option.setProperty("Cookie", null);
        HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
        auth.setUsername(userName);
        auth.setPassword(String.valueOf(password));
        // Preemptive mode sends the basic credentials on the first request instead of waiting for
        // a challenge.
        auth.setPreemptiveAuthentication(true);
        option.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
        option.setManageSession(true);

        return applicationAdminStub;
    }
}
