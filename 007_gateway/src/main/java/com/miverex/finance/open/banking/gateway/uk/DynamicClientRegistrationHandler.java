/*
 * Handles an open banking dynamic client registration call at the gateway. handleRequest requires
 * a client TLS certificate and decodes the request JWT and its embedded software statement. It
 * then uses configured admin credentials to create a temporary service provider, exchanges that
 * client's credentials for a token and lists existing applications to pick the key type. After a
 * chain of validation checks it rewrites the body into an application-creation payload with a
 * bearer header. handleResponse reshapes a 200 reply into registration-style fields, publishes
 * analytics and deletes the temporary service provider, which handleFailure also deletes. State
 * passes between phases through message context properties and the instance fields for admin
 * credentials and services URL.
 */
package com.miverex.finance.open.banking.gateway.uk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.util.ApplicationNameUtils;
import com.miverex.finance.open.banking.common.util.RegexRedirectURIBuilder;
import com.miverex.finance.open.banking.common.util.client.registration.Utils;
import com.miverex.finance.open.banking.common.util.client.registration.data.RegistrationRequest;
import com.miverex.finance.open.banking.common.util.client.registration.data.SoftwareStatement;
import com.miverex.finance.open.banking.common.util.client.registration.data.SoftwareStatementHeader;
import com.miverex.finance.open.banking.gateway.internal.OBGatewayDataHolder;
import com.miverex.finance.open.banking.management.information.reporting.common.model.AppRegistrationRequest;
import com.miverex.finance.open.banking.management.information.reporting.common.service.OBReportingDataService;
import com.miverex.finance.open.banking.management.information.reporting.common.util.AnalyticsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;
import javax.xml.stream.XMLStreamException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.rest.AbstractHandler;
import org.apache.synapse.transport.passthru.util.RelayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.wso2.carbon.apimgt.impl.APIManagerConfiguration;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceIdentityApplicationManagementException;
import org.wso2.carbon.identity.application.mgt.stub.IdentityApplicationManagementServiceStub;

/**
 * DCR validation and application creation handler.
 */
public class DynamicClientRegistrationHandler extends AbstractHandler {

    /**
     * Prefix for HTTP Basic authorization values. The trailing space separates it from the Base64
     * credential appended in createServiceProvider and getToken.
     */
    private static final String AUTH_BASIC = "Basic ";
    /**
     * Message property holding the temporary service provider's client id. It is set in
     * handleRequest and read back in handleResponse for the analytics record.
     */
    private static final String CONSUMER_KEY = "api.ut.consumerKey";
    private static final String APP_STATUS_REGISTERED = "Registered";
    /**
     * Property keys used to carry the decoded registration request and software statement from
     * handleRequest to handleResponse and handleFailure.
     */
    private static final String REGISTRATION_REQUEST = "dcrRegistrationRequest";
    private static final String SOFTWARE_STATEMENT = "dcrSoftwareStatement";
    private static final Log log = LogFactory.getLog(DynamicClientRegistrationHandler.class);

    private String userNameTPP;
    /**
     * Admin services base URL from the gateway environment config.
     * getIdentityApplicationManagementService appends the service name to it with no separator.
     */
    private String apimServices;
    String adminUsername;
    char[] adminPassword;

    @Override
    public boolean handleRequest(MessageContext messageContext) {
        // These resource paths are defaults, used only when UKSpecConfigParser supplies no
        // override for the matching URL.
        String sslCertificateProperty = "ssl.client.auth.cert.X509";
        String serviceproviderResource = "/client-registration/v0.14/register";
        String tokenResource = "/token";
        String applicationCreationResource = "/api/am/store/v0.14/applications";
        String applicationkeyGenerationResource =
                "/api/am/store/v0.14/applications/generate-keys";

        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext)
                messageContext).getAxis2MessageContext();

        // The transport stores the client certificate chain under this property. A missing value
        // means the client presented no certificate, so the request is rejected before anything is
        // parsed.
        Object sslCertObject = axis2MessageContext.getProperty(sslCertificateProperty);
        if (sslCertObject == null) {
            handleFailure(messageContext, "Transport certificate not found in the request", HttpStatus.SC_BAD_REQUEST);
            return false;
        }
        X509Certificate[] certs = (X509Certificate[]) (sslCertObject);
        // Only the first certificate of the chain is used, both for the token request header and
        // for the CA check against the org JWKS endpoint.
        X509Certificate x509Certificate = certs[0];

        try {
            // Builds the pass-through message so the envelope body can be read. It is done before
            // any body access.
            RelayUtils.buildMessage(axis2MessageContext);
        } catch (IOException | XMLStreamException e) {
            log.error("Error while building the message", e);
            handleFailure(messageContext, "Error occurred while processing the request", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        JSONObject jsonObject;
        String requestJWT;
        try {
            // The code expects the body's first element to convert to an object keyed text that
            // holds the raw request JWT under content. Any other shape throws JSONException and
            // ends in a 500 fault.
            jsonObject = XML.toJSONObject(
                    axis2MessageContext.getEnvelope().getBody().getFirstElement().toString());
            requestJWT = jsonObject.getJSONObject("text").getString("content");
        } catch (JSONException e) {
            log.error("Error while parsing the message to json", e);
            handleFailure(messageContext, "Error occurred while processing the request", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        // decodeRequestJWT signals a decoding problem by returning an object with an invalid key,
        // not by throwing.
        JSONObject decodedRequest = Utils.decodeRequestJWT(requestJWT);
        if (decodedRequest.has("invalid")) {
            handleFailure(messageContext, "Invalid request jwt", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        Gson gson;
        GsonBuilder builder;
        JSONObject decodedSoftwareStatement;
        SoftwareStatementHeader softwareStatementHeader;
        RegistrationRequest registrationRequest;
        SoftwareStatement softwareStatement;

        builder = new GsonBuilder();
        gson = builder.create();

        try {
            // The request JWT body maps to RegistrationRequest. Its software statement claim is
            // itself a JWT, which is decoded again so that its body and header can be mapped
            // separately. A missing body or header object throws JSONException and gives a 400.
            registrationRequest = gson.fromJson(decodedRequest
                            .getJSONObject("body").toString(),
                    RegistrationRequest.class);
            decodedSoftwareStatement = Utils
                    .decodeRequestJWT(registrationRequest.getSoftwareStatement());
            softwareStatement = gson
                    .fromJson(decodedSoftwareStatement
                            .getJSONObject("body").toString(), SoftwareStatement.class);
            softwareStatementHeader = gson.fromJson(decodedSoftwareStatement
                            .getJSONObject("header").toString(),
                    SoftwareStatementHeader.class);
        } catch (JSONException e) {
            log.error("Error while retrieving request body from json object", e);
            handleFailure(messageContext, "Invalid request jwt", HttpStatus.SC_BAD_REQUEST);
            return false;
        }
        // Stored before any remote call, so that handleFailure can find the software statement
        // when it deletes the service provider, and handleResponse can build its reply.
        messageContext.setProperty(REGISTRATION_REQUEST, registrationRequest);
        messageContext.setProperty(SOFTWARE_STATEMENT, softwareStatement);
        APIManagerConfiguration config = OBGatewayDataHolder.getInstance().
                getApiManagerConfigurationService().getAPIManagerConfiguration();
        adminUsername = config.getFirstProperty("APIKeyValidator.Username");
        adminPassword =
                config.getFirstProperty("APIKeyValidator.Password").toCharArray();
        String apimStoreHostname = config.getFirstProperty("APIStore.URL");
        apimStoreHostname = apimStoreHostname.split("/store")[0];
        apimServices = config.getFirstProperty("APIGateway.".concat("Environments.Environment.ServerURL"));
        String apimGatewayEndpointHost = config.getFirstProperty("APIGateway.".concat(
                "Environments.Environment.GatewayEndpoint")).split(",")[1];

        String serviceproviderURL;
        String tokenURL;
        String applicationCreationURL;
        String applicationkeyGenerationURL;
        UKSpecConfigParser parser = UKSpecConfigParser.getInstance();

        // use the configured resource paths when present, otherwise fall back to the defaults
        if (!StringUtils.isEmpty(parser.getServiceProviderRegistrationResource())) {
            serviceproviderURL = apimStoreHostname
                    .concat(parser.getServiceProviderRegistrationResource());
        } else {
            serviceproviderURL = apimStoreHostname.concat(serviceproviderResource);
        }

        if (!StringUtils.isEmpty(parser.getTokenResource())) {
            tokenURL = apimGatewayEndpointHost.concat(parser.getTokenResource());
        } else {
            tokenURL = apimGatewayEndpointHost.concat(tokenResource);
        }

        if (!StringUtils.isEmpty(parser.getAppRegisterResource())) {
            applicationCreationURL = apimStoreHostname.concat(parser.getAppRegisterResource());
        } else {
            applicationCreationURL = apimStoreHostname.concat(applicationCreationResource);
        }

        if (!StringUtils.isEmpty(parser.getAppKeyGenerateResource())) {
            applicationkeyGenerationURL = apimStoreHostname.concat(parser.getAppKeyGenerateResource());
        } else {
            applicationkeyGenerationURL = apimStoreHostname.concat(applicationkeyGenerationResource);
        }

        // Both URLs are published as message properties for the mediation that follows. This class
        // does not read them back.
        messageContext.setProperty("keyGenerateURL", applicationkeyGenerationURL);
        messageContext.setProperty("appGenerateURL", applicationCreationURL);
        userNameTPP = softwareStatement.getOrgID();

        // Encodes "username:password" as Base64 for Basic auth. For example, admin:admin becomes
        // "YWRtaW46YWRtaW4=".
        String basicHeaderSP = new String(Base64.getEncoder().encode((adminUsername + ":"
                + String.valueOf(adminPassword)).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        JSONObject spResponse;

        try {
            // createServiceProvider returns an empty object on a non-200 status. The clientId
            // check therefore catches both an HTTP failure and an unexpected body.
            spResponse = createServiceProvider(basicHeaderSP, serviceproviderURL, adminUsername, softwareStatement);
            if (!spResponse.has("clientId")) {
                handleFailure(messageContext, "Error occurred while processing the request",
                        HttpStatus.SC_INTERNAL_SERVER_ERROR);
                return false;
            }
            messageContext.setProperty(CONSUMER_KEY, spResponse.get("clientId"));
        } catch (JSONException e) {
            log.error("Error while creating service provider payload ", e);
            handleFailure(messageContext, "Error occurred while processing the request",
                    HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        } catch (IOException e) {
            log.error("Error while creating service provider", e);
            handleFailure(messageContext, "Error occurred while processing the request",
                    HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        String basicHeaderToken;
        try {
            // The new client's id and secret form the Basic credential for the token endpoint. A
            // reply without clientSecret makes get throw and leads to a 500 fault.
            basicHeaderToken = new String(Base64.getEncoder().encode
                    ((spResponse.get("clientId") + ":"
                    + spResponse.get("clientSecret")).getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
        } catch (JSONException e) {
            log.error("Error while retrieving client id and secret ", e);
            handleFailure(messageContext, "Error occurred while processing the request",
                    HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        JSONObject tokenResponse;
        String token;

        try {
            // getToken returns an empty object on a non-200 status or a certificate encoding
            // error, so the access_token check covers those cases too.
            tokenResponse = getToken(basicHeaderToken, tokenURL, x509Certificate);
            if (!tokenResponse.has("access_token")) {
                handleFailure(messageContext, "Error occurred while processing the request",
                        HttpStatus.SC_INTERNAL_SERVER_ERROR);
                return false;
            }
            token = tokenResponse.getString("access_token");
            // The token is kept as a property and is also reused at the end of this method as the
            // bearer header for the store call.
            messageContext.setProperty("accessToken", token);
        } catch (IOException e) {
            log.error("Error while obtaining token", e);
            handleFailure(messageContext, "Error occurred while processing the request",
                    HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        } catch (JSONException e) {
            log.error("Error while retrieving token", e);
            handleFailure(messageContext, "Error occurred while processing the request",
                    HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        String softwareEnvironment = softwareStatement.getSoftwareEnvironment();
        JSONObject createdApplications;
        JSONArray applications;

        try {
            // A GET on the application resource lists the applications visible to the token's
            // user. An empty object, meaning a non-200 status, has no list key and is rejected.
            createdApplications = getApplications(applicationCreationURL, token);
            if (!createdApplications.has("list")) {
                handleFailure(messageContext, "Error occurred while processing the request",
                        HttpStatus.SC_INTERNAL_SERVER_ERROR);
                log.error("Error while retrieving applications ");
                return false;
            }

            // A list of at most one application skips the name search. The key type then comes
            // from the software environment in upper case (for example "sandbox" gives "SANDBOX"),
            // and created is "false".
            if (createdApplications.getJSONArray("list").length() <= 1) {
                messageContext.setProperty("keyType", softwareStatement.getSoftwareEnvironment()
                        .toUpperCase(Locale.getDefault()));
                messageContext.setProperty("created", "false");
            } else {
                applications = createdApplications.getJSONArray("list");
                // With more applications, checkApplicationExist looks for one named like the SSA
                // client. If it returns false it has already sent a fault.
                if (!checkApplicationExist(applications, applicationCreationURL, token, messageContext,
                        softwareEnvironment)) {
                    return false;
                }
            }
        } catch (IOException e) {
            log.error("Error while retrieving applications", e);
            handleFailure(messageContext, "Error occurred while processing the request",
                    HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        } catch (JSONException e) {
            log.error("Error while retrieving application details", e);
            handleFailure(messageContext, "Error occurred while processing the request",
                    HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        JSONObject roles = new JSONObject();
        JSONArray data = new JSONArray();
        // Roles are wrapped as a JSON object under data. For example, roles AISP and PISP give
        // {"data":["AISP","PISP"]}, which is stored as a string property.
        ArrayList softwareRoles = softwareStatement.getSoftwareRoles();

        for (int i = 0; i < softwareRoles.size(); i++) {
            data.put(softwareRoles.get(i));
        }
        roles.put("data", data);
        messageContext.setProperty("softwareRoles", roles.toString());
        messageContext.setProperty("jwksEndpoint", softwareStatement.getSoftwareJwksEndpointt());

        // validation
        if (!Utils.checkMandatoryClaims(registrationRequest)) {
            handleFailure(messageContext, "Missing mandatory claim in request", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // check whether revoked ssa
        if (Utils.checkJWKRevoked(softwareStatementHeader.getKid(),
                softwareStatement.getSoftwareJwksRevokedEndpoint())) {
            handleFailure(messageContext, "Revoked SSA", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // Verify whether TLS certificate is signed by a CA listed in the org_jwks_endpoint
        if (!Utils.verifyCertChain(softwareStatement.getSoftwareJwksEndpointt(),
                x509Certificate)) {
            handleFailure(messageContext, "TLS certificate is not signed by a CA listed in the " +
                    "org_jwks_endpoint", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        String jwksURI;
        // Only an environment equal to "production", ignoring case, selects the production
        // directory JWKS. Any other value, including null, selects the sandbox directory.
        if ("production".equalsIgnoreCase(softwareEnvironment)) {
            jwksURI = parser.getDirectoryJWKSURL();
        } else {
            jwksURI = parser.getSandboxDirectoryJWKSURL();
        }

        if (!Utils.validateSSAHeader(softwareStatementHeader.getContentType(), softwareStatementHeader.getAlg(),
                softwareEnvironment)) {
            handleFailure(messageContext, "The SSA header is not valid", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // check signature validation of request and ssa
        try {
            // The outer request JWT is verified against the software JWKS endpoint taken from the
            // SSA, using the algorithm from the SSA header. Parse, URL and JOSE errors each map to
            // a 400 with their own message.
            if (!Utils.validateJWTSignature(requestJWT, softwareStatement.getSoftwareJwksEndpointt(),
                    softwareStatementHeader.getAlg(), UKSpecConfigParser.getInstance())) {
                handleFailure(messageContext, "Signature validation failed for SSA",
                        HttpStatus.SC_BAD_REQUEST);
                return false;
            }
        } catch (ParseException e) {
            log.error("Error occurred while parsing the jwt", e);
            handleFailure(messageContext, "Error occured while parsing the jwt",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        } catch (MalformedURLException e) {
            log.error("The provided jwks uri is malformed", e);
            handleFailure(messageContext, "The jwks uri is malformed",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        } catch (BadJOSEException | JOSEException e) {
            log.error("Signature validation failed for the provided JWT", e);
            handleFailure(messageContext, "Signature validation failed for SSA",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        try {
            // The SSA itself is verified against the directory JWKS chosen above, not against the
            // software's own endpoint.
            if (!Utils.validateJWTSignature(registrationRequest.getSoftwareStatement(), jwksURI,
                    softwareStatementHeader.getAlg(), UKSpecConfigParser.getInstance())) {
                handleFailure(messageContext, "Signature validation failed for SSA",
                        HttpStatus.SC_BAD_REQUEST);
                return false;
            }
        } catch (ParseException e) {
            log.error("Error occurred while parsing the jwt", e);
            handleFailure(messageContext, "Error occured while parsing the jwt",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        } catch (MalformedURLException e) {
            log.error("The provided jwks uri is malformed", e);
            handleFailure(messageContext, "The jwks uri is malformed",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        } catch (BadJOSEException | JOSEException e) {
            log.error("Signature validation failed for the provided JWT", e);
            handleFailure(messageContext, "Signature validation failed for SSA",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // check valid token endpoint authentication method
        if (!Utils.checkAuthMethod(registrationRequest.getTokenEndpointAuthMethod())) {
            handleFailure(messageContext, "Requested authentication method not supported",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // Check the equality of redirect uris in ssa and the request
        if (!Utils.matchRedirectURI(registrationRequest.getRedirectURIS(),
                softwareStatement.getSSARedirectURIS())) {
            handleFailure(messageContext, "The redirect uri in request and ssa are not equal",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // Check the redirect uris are valid
        if (!Utils.validateRedirectURIs(softwareStatement.getSSARedirectURIS())) {
            handleFailure(messageContext, "The redirect uris are not valid",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // check the host names in redirect uri and other uris are same
        if (!Utils.validateURIHostNames(softwareStatement.getSSARedirectURIS(),
                softwareStatement.getLogoURI(), softwareStatement.getClientURI(), softwareStatement.getPolicyURI(),
                softwareStatement.getTOSURI())) {
            handleFailure(messageContext, "The hostname in redirect uris does not match with the hostnames in other " +
                    "uris", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // validate other uris
        if (UKSpecConfigParser.getInstance().validateURIRequired() && !Utils
                .checkValidityOfURI(softwareStatement
                        .getLogoURI(), softwareStatement.getClientURI(), softwareStatement.getPolicyURI(),
                        softwareStatement.getTOSURI())) {
            handleFailure(messageContext, "The policy, logo, terms of service or client uri " +
                    "does not resolve to a valid web page", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // check the application type allowed
        if (!Utils.checkApplicationType(registrationRequest.getApplicationType())) {
            handleFailure(messageContext, "Invalid application type", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // check valid grant types
        if (!Utils.checkValidGrantTypes(registrationRequest.getGrantTypes())) {
            handleFailure(messageContext, "Invalid grant type", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // check valid response type
        if (registrationRequest.getResponseType() != null && !Utils
                .checkValidResponseType(registrationRequest.getResponseType())) {
            handleFailure(messageContext, "Invalid response types", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // compare the software id in ssa and the request
        if (!Utils.checkSSAID(registrationRequest, softwareStatement)) {
            handleFailure(messageContext, "Software ids in SSA and request do not match",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // Check the requested request object signing algorithm
        if (Utils.checkSigningAlgorithm(registrationRequest.getRequestObjectSigningAlg())) {
            handleFailure(messageContext, "Invalid request object signing algorithm",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // Check the requested id_token signing algorithm
        if (Utils.checkSigningAlgorithm(registrationRequest.getIdTokenSignedResponseAlgg())) {
            handleFailure(messageContext, "Invalid id_token signing algorithm",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // validate scopes
        if (registrationRequest.getScope() != null && !Utils
                .checkScope(registrationRequest.getScope(), softwareStatement.getSoftwareRoles())) {
            handleFailure(messageContext, "Scopes requested are not valid",
                    HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        JSONObject jsonPayload;

        try {
            // Starts from the current JSON payload and adds the application fields the store API
            // needs on top of it.
            jsonPayload = new JSONObject(JsonUtil.jsonPayloadToString(axis2MessageContext));

            //set application details
            jsonPayload.put("throttlingTier", "Unlimited");
            jsonPayload.put("description", softwareStatement.getSoftwareClientDescription());

            // The application name defaults to a sanitized client name. When the config flag is on
            // it is replaced by the software id.
            String appNameField = ApplicationNameUtils.getSafeApplicationName(softwareStatement.getSoftwareClientName());
            if (UKSpecConfigParser.getInstance().isSoftwareIdAsApplicationNameUseEnabled()) {
                appNameField = softwareStatement.getSoftwareID();
            }
            jsonPayload.put("name", appNameField);
            // All SSA redirect URIs are merged into one callback value by RegexRedirectURIBuilder.
            // The value goes into the payload and into the redirect property.
            String redirectURI = new RegexRedirectURIBuilder().addURIList(softwareStatement.getSSARedirectURIS())
                    .build();
            messageContext.setProperty("redirect", redirectURI);
            jsonPayload.put("callbackUrl", redirectURI);

            // Attribute keys carry the environment suffix, which lets one application hold details
            // for both sandbox and production.
            jsonPayload.put("attributes", getAttributes(softwareStatement, softwareEnvironment));
            jsonPayload.put("groupId", softwareStatement.getOrgID());

            // Replaces the message body with the new payload. If it cannot be set, the request
            // fails with a 400.
            JsonUtil.getNewJsonPayload(((Axis2MessageContext) messageContext).getAxis2MessageContext(),
                    jsonPayload.toString(), true, true);
        } catch (JSONException e) {
            log.error("Error while creating the request payload for application creation", e);
            handleFailure(messageContext, "Error occurred while processing the request", HttpStatus.SC_BAD_REQUEST);
            return false;
        } catch (AxisFault e) {
            log.error("Error while setting the payload to message contexts", e);
            handleFailure(messageContext, "Error occurred while processing the request", HttpStatus.SC_BAD_REQUEST);
            return false;
        }

        // The outgoing call is switched to JSON. When transport headers exist, the client's
        // Authorization is replaced by the bearer token obtained above.
        axis2MessageContext.setProperty("messageType", "application/json");
        axis2MessageContext.setProperty("ContentType", "application/json");
        Object transportHeadersObject = axis2MessageContext.getProperty("TRANSPORT_HEADERS");

        Map headers = (Map)  transportHeadersObject;

        if (headers != null) {
            headers.remove("Content-Type");
            headers.put("Content-Type", "application/json");
            headers.put(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        }
        return true;
    }

    @Override
    public boolean handleResponse(MessageContext messageContext) {

        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) messageContext)
                .getAxis2MessageContext();
        JSONObject jsonPayload;
        OBReportingDataService reportingDataService = AnalyticsUtil.getAnalyticsDataRetrieverService();
        // The timestamp is taken once, before the body is built, and is used as the registration
        // time in analytics.
        long unixTimestamp = Instant.now().getEpochSecond();
        String clientId = (String) ((Axis2MessageContext) messageContext).getProperty(CONSUMER_KEY);
        RegistrationRequest registrationRequest =
                (RegistrationRequest) messageContext.getProperty(REGISTRATION_REQUEST);
        SoftwareStatement softwareStatement = (SoftwareStatement) messageContext.getProperty(SOFTWARE_STATEMENT);

        try {
            RelayUtils.buildMessage(axis2MessageContext);
        } catch (IOException | XMLStreamException e) {
            log.error("Error while building the message", e);
            return false;
        }

        // The status property is compared as text, so the Integer set by sendFault and a String
        // "200" compare the same way.
        if (axis2MessageContext.getProperty("HTTP_SC").toString().equals("200")) {
            try {
                jsonPayload = new JSONObject(JsonUtil.jsonPayloadToString(axis2MessageContext));
                // Fields from the store response that the registration reply does not expose are
                // removed.
                jsonPayload.remove("token");
                jsonPayload.remove("keyState");
                jsonPayload.remove("groupId");
                jsonPayload.remove("callbackUrl");
                jsonPayload.remove("keyType");
                jsonPayload.put("id_token_signed_response_alg",
                        registrationRequest.getIdTokenSignedResponseAlgg());
                jsonPayload.put("request_object_signing_alg",
                        registrationRequest.getRequestObjectSigningAlg());
                jsonPayload.put("software_logo_uri", softwareStatement.getLogoURI());
                jsonPayload.put("redirect_uris", softwareStatement.getSSARedirectURIS());
                jsonPayload.put("software_client_name", softwareStatement.getSoftwareClientName());
                jsonPayload.put("grant_types", registrationRequest.getGrantTypes());
                jsonPayload.put("software_client_name", softwareStatement.getSoftwareClientName());
                jsonPayload.put("software_id", softwareStatement.getSoftwareID());
                jsonPayload.put("software_roles", softwareStatement.getSoftwareRoles());
                jsonPayload.put("token_endpoint_auth_method", registrationRequest.getTokenEndpointAuthMethod());
                // consumerKey and consumerSecret are renamed to client_id and client_secret. If
                // either is missing, getString throws before the body is replaced, and the method
                // returns false.
                jsonPayload.put("client_id", jsonPayload.getString("consumerKey"));
                jsonPayload.put("client_secret", jsonPayload.getString("consumerSecret"));

                jsonPayload.remove("consumerKey");
                jsonPayload.remove("consumerSecret");
                if (registrationRequest.getScope() != null) {
                    jsonPayload.put("scope", registrationRequest.getScope());
                }
                jsonPayload.put("software_jwks_endpoint", softwareStatement.getSoftwareJwksEndpointt());
                JsonUtil.getNewJsonPayload(axis2MessageContext, jsonPayload.toString(),
                        true, true);
                // Analytics receives the temporary service provider's client id, read from
                // CONSUMER_KEY, together with the SSA details and the Registered status.
                reportingDataService.publishAppRegistrationDataToAnalytics(new AppRegistrationRequest(
                        softwareStatement.getSoftwareID(), softwareStatement.getSoftwareEnvironment(),
                        softwareStatement.getSoftwareRoles(), softwareStatement.getSoftwareClientName(), clientId,
                        APP_STATUS_REGISTERED, unixTimestamp
                ));
            } catch (JSONException e) {
                log.error("Error while parsing the message to json", e);
                return false;
            } catch (AxisFault axisFault) {
                log.error("Error while setting the new payload for the response ", axisFault);
                return false;
            }
            try {
                IdentityApplicationManagementServiceStub applicationAdminStub =
                        getIdentityApplicationManagementService(adminUsername, adminPassword, apimServices);
                applicationAdminStub.deleteApplication(adminUsername.replace("@", "-AT-").concat("_"
                        + softwareStatement.getSoftwareClientID()));

            } catch (RemoteException e) {
                log.error("Error while creating application management admin service", e);
            } catch (IdentityApplicationManagementServiceIdentityApplicationManagementException e) {
                log.error("Error while deleting the service provider", e);
            }
        }
        return true;
    }

    /**
     * This method is used to handle error responses.
     *
     * @param msgCtx       message context
     * @param errorMessage error message returned
     * @param statusCode   http status code
     */
    private void handleFailure(MessageContext msgCtx, String errorMessage, int statusCode) {
        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).
                getAxis2MessageContext();
        // Set before the incoming body is consumed and discarded, so that the stream is drained
        // before a new payload is written.
        axis2MC.setProperty("message.builder.invoked", Boolean.TRUE);

        try {
            RelayUtils.consumeAndDiscardMessage(axis2MC);
        } catch (AxisFault axisFault) {
            log.error("Error occurred while consuming and discarding the message", axisFault);
        }

        axis2MC.setProperty("messageType", "application/json");
        Map<String, String> headers = (Map) axis2MC.getProperty("TRANSPORT_HEADERS");

        if (headers != null) {
            // Fault replies are marked as not cacheable.
            headers.put("Cache-Control", "no-store");
            headers.put("Pragma", "no-cache");
            axis2MC.setProperty("TRANSPORT_HEADERS", headers);
        }

        SoftwareStatement softwareStatement = (SoftwareStatement) msgCtx.getProperty(SOFTWARE_STATEMENT);
        if (adminUsername != null && adminPassword != null && softwareStatement != null) {
            try {
                IdentityApplicationManagementServiceStub applicationAdminStub =
                        getIdentityApplicationManagementService(adminUsername, adminPassword, apimServices);
                applicationAdminStub.deleteApplication(adminUsername.replace("@", "-AT-").concat("_"
                        + softwareStatement.getSoftwareClientID()));
            } catch (RemoteException e) {
                log.error("Error while creating application management admin service", e);
            } catch (IdentityApplicationManagementServiceIdentityApplicationManagementException e) {
                log.error("Error while deleting the service provider", e);
            }
        }

        setFaultPayload(msgCtx, errorMessage);
        sendFault(msgCtx, statusCode);
    }

    /**
     * This method is used to send the fault response back to the client.
     *
     * @param msgCtx     message context
     * @param statusCode http status code
     */
    private static void sendFault(MessageContext msgCtx, int statusCode) {
        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) msgCtx).
                getAxis2MessageContext();
        axis2MC.setProperty("HTTP_SC", statusCode);
        msgCtx.setResponse(true);
        msgCtx.setProperty("RESPONSE", "true");
        msgCtx.setTo(null);
        // NO_ENTITY_BODY is removed so the fault payload is written, and ContentType is removed so
        // the message type set earlier takes effect.
        axis2MC.removeProperty("NO_ENTITY_BODY");
        axis2MC.removeProperty("ContentType");
        Map headers = (Map) axis2MC.getProperty("TRANSPORT_HEADERS");
        // Request headers such as Authorization, Host and Content-Length are removed so they do
        // not appear on the fault response.
        if (headers != null) {
            headers.remove("Authorization");
            headers.remove("Host");
            headers.remove("Accept");
            headers.remove("Connection");
            headers.remove("Content-Length");
            headers.remove("Accept-Encoding");
            headers.remove("Date");
        }
        Axis2Sender.sendBack(msgCtx);
    }

    /**
     * This method is used to change the response payload.
     *
     * @param msgCtx       message context
     * @param errorMessage error description to set in the payload
     */
    private static void setFaultPayload(MessageContext msgCtx, String errorMessage) {
        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext)
                msgCtx).getAxis2MessageContext();

        try {
            JSONObject jsonPayload = new JSONObject(JsonUtil.jsonPayloadToString(axis2MessageContext));
            jsonPayload.put("error", "validation failed");
            jsonPayload.put("error_description", errorMessage);
            JsonUtil.getNewJsonPayload(axis2MessageContext, jsonPayload.toString(),
                    true, true);
        } catch (JSONException jsonException) {
            log.error("Error while forming fault payload", jsonException);
        } catch (AxisFault axisFault) {
            log.error("Error while setting the json payload", axisFault);
        }
    }

    /**
     * Builds an admin service stub with a fresh configuration context on each call, using
     * preemptive Basic auth with the admin credentials. It throws AxisFault, a RemoteException,
     * which both callers catch as RemoteException.
     */
    private IdentityApplicationManagementServiceStub getIdentityApplicationManagementService(String userName,
                                                                                             char[] password,
                                                                                             String serverURL)
            throws AxisFault {
        ConfigurationContext configContext =
                ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
        String serviceEndPoint = serverURL + "IdentityApplicationManagementService";
        IdentityApplicationManagementServiceStub applicationAdminStub =
                new IdentityApplicationManagementServiceStub(configContext, serviceEndPoint);
        ServiceClient client = applicationAdminStub._getServiceClient();

        Options option = client.getOptions();
        // Clears any stored cookie so each stub authenticates with the credentials set below.
        option.setProperty(HTTPConstants.COOKIE_STRING, null);
        HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
        auth.setUsername(userName);
        auth.setPassword(String.valueOf(password));
        auth.setPreemptiveAuthentication(true);

        option.setProperty(HTTPConstants.AUTHENTICATE, auth);
        option.setManageSession(true);

        return applicationAdminStub;
    }

    /**
     * Posts a JSON registration to the service provider resource using admin Basic auth. The
     * client name is the software client id, which is the suffix later used when deleting the
     * service provider. Grants are client credentials and refresh token, and the owner is the
     * admin user. A non-200 status is logged and returns an empty object.
     */
    private JSONObject createServiceProvider(String authHeader, String url, String appOwner,
                                             SoftwareStatement softwareStatement)
            throws JSONException, IOException {

        JSONObject jsonObject = new JSONObject();

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost request = new HttpPost(url);
            jsonObject.put("clientName", softwareStatement.getSoftwareClientID());
            jsonObject.put("grantType", "client_credentials refresh_token");
            jsonObject.put("owner", appOwner);
            jsonObject.put("callbackUrl", "www.google.com");
            jsonObject.put("saasApp", true);

            request.setEntity(new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON));
            request.addHeader(HttpHeaders.AUTHORIZATION, AUTH_BASIC + authHeader);
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("Service provider creation failed with status code: "
                        + response.getStatusLine().getStatusCode());
                return new JSONObject();
            }
            // The body is read inside the try block, before the HTTP client is closed.
            return getResponse(response);
        }
    }

    /**
     * Requests a client credentials token with scope apim:subscribe, authenticated with the new
     * client's Basic credential. The client's TLS certificate is forwarded as Base64 of its
     * encoded form, in a header named like the certificate property. A non-200 status or a
     * certificate encoding failure returns an empty object.
     */
    private JSONObject getToken(String authHeader, String url, X509Certificate x509Certificate)
            throws IOException, JSONException {

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost request = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("grant_type", "client_credentials"));
            params.add(new BasicNameValuePair("scope", "apim:subscribe"));

            request.setEntity(new UrlEncodedFormEntity(params));
            request.addHeader(HttpHeaders.AUTHORIZATION, AUTH_BASIC + authHeader);
            String transportCertificate = new String(Base64.getEncoder().encode(x509Certificate.getEncoded()),
                    StandardCharsets.UTF_8);
            request.addHeader("ssl.client.auth.cert.X509", transportCertificate);
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("Obtaining access token  failed with status code: "
                        + response.getStatusLine().getStatusCode());
                return new JSONObject();
            }
            return getResponse(response);
        } catch (CertificateEncodingException e) {
            log.error("Error while encoding transport certificate ", e);
            return new JSONObject();
        }
    }

    /**
     * Sends a bearer-authenticated GET. It serves both the application list and the
     * single-application detail lookup, and returns an empty object on a non-200 status.
     */
    private JSONObject getApplications(String url, String token) throws IOException, JSONException {

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet request = new HttpGet(url);
            request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("Obtaining created applications failed with status code: "
                        + response.getStatusLine().getStatusCode());
                return new JSONObject();
            }

            return getResponse(response);
        }
    }

    /**
     * Joins the body lines without line breaks and parses the result as a JSON object. A
     * non-object body throws JSONException to the caller.
     */
    private JSONObject getResponse(HttpResponse response) throws IOException, JSONException {

        StringBuilder result = new StringBuilder();
        String line;

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader
                (response.getEntity().getContent(), StandardCharsets.UTF_8))) {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        }
        return new JSONObject(result.toString());
    }

    /**
     * Serializes the software statement with Gson and copies each top-level field into a new
     * object. Each key gets "_" plus the environment, and each value becomes a string. For
     * example, software_id with environment sandbox gives software_id_sandbox. Array values become
     * their JSON text, and fields Gson leaves out do not appear.
     */
    private JSONObject getAttributes(SoftwareStatement softwareStatement, String environment) {

        JSONObject jsonObject;
        JSONObject attributes = new JSONObject();
        Gson gson = new Gson();
        jsonObject = new JSONObject(gson.toJson(softwareStatement, SoftwareStatement.class));
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            attributes.put(key.concat("_" + environment), jsonObject.get(key).toString());
        }

        return attributes;
    }

    /**
     * Searches the listed applications for one whose name equals the SSA client name. It reads
     * that application's keys to decide whether to add the missing key type or reject the request.
     * It returns false only after handleFailure has sent a fault, and true after setting keyType
     * and created. JSON errors propagate to the caller's handler.
     */
    private boolean checkApplicationExist(JSONArray applications, String applicationDetailURL, String token,
                                          MessageContext messageContext,
                                          String softwareEnvironment) throws IOException {

        JSONObject applicationData;
        JSONObject applicationDetails;
        boolean appCreated = false;
        SoftwareStatement softwareStatement = (SoftwareStatement) messageContext.getProperty(SOFTWARE_STATEMENT);
        int i = 0;

        while (i < applications.length()) {
            applicationData = applications.getJSONObject(i);

            if (applications.getJSONObject(i).getString("name").equals(softwareStatement.getSoftwareClientName())) {
                String applicationID = applicationData.getString("applicationId");
                // The detail URL is the list URL plus "/" and the application id. Every branch
                // below breaks or returns, so this concatenation happens at most once.
                applicationDetailURL = applicationDetailURL.concat("/" + applicationID);
                applicationDetails = getApplications(applicationDetailURL, token);
                // The number of keys on the matching application decides the outcome. None gives a
                // 500, and two means both environments already exist and gives a 400.
                if (applicationDetails.getJSONArray("keys").length() == 0) {
                    handleFailure(messageContext, "Error occurred while processing the request", HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    return false;
                } else if (applicationDetails.getJSONArray("keys").length() == 2) {
                    handleFailure(messageContext, "Application with the same name exists",
                            HttpStatus.SC_BAD_REQUEST);
                    return false;
                } else if ("production".equalsIgnoreCase(applicationDetails.getJSONArray("keys").
                        getJSONObject(0).getString("keyType")) && !"production".equalsIgnoreCase(softwareEnvironment)) {
                    messageContext.setProperty("keyType", "SANDBOX");
                    messageContext.setProperty("created", "true");
                    messageContext.setProperty("appId", applicationID);
                    appCreated = true;
                    break;
                } else if ("sandbox".equalsIgnoreCase(applicationDetails.getJSONArray("keys").
                        getJSONObject(0).getString("keyType")) && !"sandbox".equalsIgnoreCase(softwareEnvironment)) {
                    messageContext.setProperty("keyType", "PRODUCTION");
                    messageContext.setProperty("created", "true");
                    messageContext.setProperty("appId", applicationID);
                    appCreated = true;
                    break;
                } else {
                    handleFailure(messageContext, "Requested application type already exists",
                            HttpStatus.SC_BAD_REQUEST);
                    return false;
                }
            }
            i++;
        }

        // No name match means a new application is needed, so the key type comes from the software
        // environment in upper case.
        if (!appCreated) {
            messageContext.setProperty("keyType", softwareStatement.getSoftwareEnvironment()
                    .toUpperCase(Locale.getDefault()));
            messageContext.setProperty("created", "false");
        }

        return true;
    }
}
