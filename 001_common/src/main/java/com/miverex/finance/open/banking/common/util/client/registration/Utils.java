package com.miverex.finance.open.banking.common.util.client.registration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.proc.SimpleSecurityContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ClientRegistrationFailureException;
import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.common.parser.ClientTransportCertParser;
import com.miverex.finance.open.banking.common.parser.ClientTransportCertParserImpl;
import com.miverex.finance.open.banking.common.util.client.registration.data.RegistrationRequest;
import com.miverex.finance.open.banking.common.util.client.registration.data.SoftwareStatement;
import com.miverex.finance.open.banking.common.util.client.registration.data.SoftwareStatementHeader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.apache.axis2.context.MessageContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to have util methods for registration.
 */
public class Utils {

    private static final Log log = LogFactory.getLog(Utils.class);
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String X509 = "X.509";
    protected static final String HASH_ALGO = "SHA-1";


    private static List<String> allowedScopes = new ArrayList<>(Arrays.asList(
            new String[]{"accounts", "payments", "fundsconfirmations", "openid"}));

    /**
     * This method is used to get the X509 transport certificate from the request header.
     *
     * @param axis2MessageContext The Axis2MessageContext
     * @return The X509Certificate extracted from request header
     * @throws CertificateException Exception thrown during the parsing of X509Certificate
     */
    public static X509Certificate[] getTransportCertFromRequestHeader(final MessageContext axis2MessageContext)
            throws CertificateException {
        Map<String, String> headers = (Map) axis2MessageContext.getProperty("TRANSPORT_HEADERS");
        X509Certificate[] certificates = new X509Certificate[1];
        if (headers != null && headers.get(CommonConfigParser.getInstance().getTransportCertificateHeader()) != null) {
            String transportCertificate = headers.get(
                    CommonConfigParser.getInstance().getTransportCertificateHeader());
            String clientCertParserImplClass =
                    CommonConfigParser.getInstance().getClientTransportCertParserImplClass();
            ClientTransportCertParser clientCertParser;
            if (clientCertParserImplClass != null) {
                try {
                    clientCertParser = (ClientTransportCertParser) Class.forName(clientCertParserImplClass)
                            .newInstance();
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    throw new CertificateException(e.getMessage());
                }
            } else {
                clientCertParser = new ClientTransportCertParserImpl();
            }
            try {
                certificates[0] = clientCertParser.parse(transportCertificate);
                return certificates;
            } catch (OpenBankingException e) {
                throw new CertificateException(e.getMessage());
            }
        }
        return certificates;
    }

    /**
     * This method is used to convert a X509Certificate to a java security cert.
     *
     * @param cert  Cert that want to be converted to java security cert
     * @return      X509Certificate as a java security certificate
     */
    public static java.security.cert.X509Certificate convert(final X509Certificate cert) {
        if (cert != null) {
            try {
                byte[] encoded = cert.getEncoded();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encoded);
                CertificateFactory certificateFactory = CertificateFactory.getInstance(X509);
                return (java.security.cert.X509Certificate) certificateFactory
                        .generateCertificate(byteArrayInputStream);
            } catch (CertificateEncodingException e) {
                log.error("Error while decoding the certificate ", e);
            } catch (java.security.cert.CertificateException e) {
                log.error("Error while generating the certificate", e);
            }
        }
        return null;
    }

    /**
     * This method is used to decode the request jwt.
     *
     * @param jwtToken      Token that want to be decoded
     * @return              JSON object that contains the header and body of the request jwt
     */
    public static JSONObject decodeRequestJWT(final String jwtToken) {
        JSONObject decodedRequest = new JSONObject();

        if (jwtToken != null) {
            String[] tokens = jwtToken.split("\\.");
            if (tokens.length != 3) {
                try {
                    decodedRequest.put("invalid", 1);
                } catch (JSONException e) {
                    log.error("Error while adding elements to json object", e);
                }
            } else {
                String base64EncodedHeader = tokens[0];
                String base64EncodedBody = tokens[1];
                String header = new String(Base64.getUrlDecoder().decode(
                        base64EncodedHeader.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                String body = new String(Base64.getUrlDecoder().decode(
                        base64EncodedBody.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                try {
                    JSONObject jsonHeader = new JSONObject(header);
                    JSONObject jsonBody = new JSONObject(body);
                    decodedRequest.put("header", jsonHeader);
                    decodedRequest.put("body", jsonBody);
                } catch (JSONException e) {
                    log.error("Error while adding elements to json object", e);
                }
            }
        }
        return decodedRequest;
    }

    /**
     * This method is used to validate the signature of the request jwt.
     *
     * @param jwtString     The jwt string that comprises of request header, body and signature
     * @param jwksURI       JWKS endpoint of the client
     * @param algorithm     The algorithm used
     * @param parser        UK spec config parser instance of a single thread
     * @return              True if signature validation is successful else false
     * @throws ParseException              To detect errors while parsing the jwt string
     * @throws BadJOSEException            Signature validation failed error
     * @throws JOSEException               Signature validation failed error
     * @throws MalformedURLException       If an invalid url is given
     */
    public static boolean validateJWTSignature(final String jwtString, final String jwksURI, final String algorithm,
                                               final UKSpecConfigParser parser)
            throws ParseException, BadJOSEException, JOSEException, MalformedURLException {
        int defaultConnectionTimeout = 3000;
        int defaultReadTimeout = 3000;
        // Set up a JWT processor to parse the tokens and then check their signature
        // and validity time window (bounded by the "iat", "nbf" and "exp" claims)
        DefaultJWTProcessor processor = new DefaultJWTProcessor();

        // Parse back and check signature manually
        JWT jwt = JWTParser.parse(jwtString);
        Map<String, RemoteJWKSet<SecurityContext>> jwkSourceMap = new ConcurrentHashMap<>();
        RemoteJWKSet<SecurityContext> jwkSet = jwkSourceMap.get(jwksURI);
        int connectionTimeout;
        int readTimeout;
        if (jwkSet == null) {
            connectionTimeout = Integer.parseInt(parser.getConnectionTimeout());
            readTimeout = Integer.parseInt(parser.getReadTimeout());
            int sizeLimit = 51200;
            if (connectionTimeout == 0 && readTimeout == 0) {
                connectionTimeout = defaultConnectionTimeout;
                readTimeout = defaultReadTimeout;
            }
            DefaultResourceRetriever resourceRetriever = new DefaultResourceRetriever(connectionTimeout,
                    readTimeout, sizeLimit);
            jwkSet = new RemoteJWKSet<>(new URL(jwksURI), resourceRetriever);
            jwkSourceMap.put(jwksURI, jwkSet);
        }
        JWSAlgorithm expectedJWSAlg = JWSAlgorithm.parse(algorithm);
        JWSKeySelector<SecurityContext> keySelector =
                new JWSVerificationKeySelector<>(expectedJWSAlg, jwkSet);
        processor.setJWSKeySelector(keySelector);
        SimpleSecurityContext securityContext = new SimpleSecurityContext();
        // Validate the token and signature
        processor.process((SignedJWT)jwt, securityContext);
        return true; //throws an error if signature is not valid
    }

    /**
     * This method is used to match the list of redirect uris given in the request with those given in the SSA.
     *
     * @param redirectURIRequest            The redirect uri list given in the request
     * @param redirectURISoftwareStatement  The redirect uri list given in Software statement
     * @return                              True if all the uris matched else false
     */
    public static boolean matchRedirectURI(final List<String> redirectURIRequest,
                                           final List<String> redirectURISoftwareStatement) {
        int matchedURis = 0;
        for (String requestURI : redirectURIRequest) {
            for (String softwareStatementURI: redirectURISoftwareStatement) {
                if (requestURI.equals(softwareStatementURI)) {
                    matchedURis++;
                    break;
                }
            }
        }
        return (matchedURis == redirectURIRequest.size());
    }

    /**
     * This method is used to validate the redirect uris given within the request header.
     *
     * @param redirectURIs  The list of redirect uris given within the request
     * @return              True if all the redirect uris are valid else false
     */
    public static boolean validateRedirectURIs(final List<String> redirectURIs) {
        for (String redirectURI: redirectURIs) {
            if (redirectURI != null && redirectURI.contains("https") && !redirectURI.contains("localhost")) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is used to check whether the URIs given in software statement matches.
     *
     * @param redirectURIs      The list of redirect uris in the software statement
     * @param logoURI           The logo uri in the software statement
     * @param clientURI         The client uri in the software statement
     * @param policyURI         The policy uri in the software statement
     * @param termOfServiceURI  The terms of service uri in the software statement
     * @return                  True if all the URIs matches else false
     */
    public static boolean validateURIHostNames(final List<String> redirectURIs, final String logoURI,
                                               final String clientURI, final String policyURI,
                                               final String termOfServiceURI) {
        try {
            String logoURIHost = (new URI(logoURI)).getHost();
            String clientURIHost = (new URI(clientURI)).getHost();
            String policyURIHost = (new URI(policyURI)).getHost();
            String termsOfServiceURIHost = (new URI(termOfServiceURI)).getHost();
            if (UKSpecConfigParser.getInstance().validateURIHostNameRequired()) {
                for (String redirectURI : redirectURIs) {
                    String uriHost = (new URI(redirectURI)).getHost();
                    if (!logoURIHost.equals(uriHost) || !clientURIHost.equals(uriHost)
                            || !policyURIHost.equals(uriHost) || !termsOfServiceURIHost.equals(uriHost)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (URISyntaxException e) {
            log.error("Malformed redirect uri", e);
            return false;
        }
    }

    /**
     * This method is used to check whether the URIs are accessible.
     *
     * @param logoURI           The logo uri in the software statement
     * @param clientURI         The client uri in the software statement
     * @param policyURI         The policy uri in the software statement
     * @param termOfServiceURI  The terms of service uri in the software statement
     * @return                  True if all the URIs are accessible else false
     */
    public static boolean checkValidityOfURI(final String logoURI, final String clientURI, final String policyURI,
                                             final String termOfServiceURI) {
        HttpsURLConnection connection = null;
        String[] URIs = {logoURI, clientURI, policyURI, termOfServiceURI};
        for (String uri : URIs) {
            try {
                connection = (HttpsURLConnection) new URL(uri).openConnection();
                connection.connect();
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    return false;
                }
            } catch (MalformedURLException e) {
                log.error("Malformed redirect uri", e);
                return false;
            } catch (IOException | ClassCastException e) {
                log.error("Error while connecting to the redirect uri", e);
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return true;
    }

    /**
     * This method is used to check whether the application type given in the request header is correct.
     *
     * @param appType       The application type given in the request
     * @return              True if the application type is correct else false
     */
    public static boolean checkApplicationType(final String appType) {
        if ("web".equalsIgnoreCase(appType)
                || "mobile".equalsIgnoreCase(appType)) {
            return true;
        }
        return false;
    }

    /**
     * This method is used to check whether the grant types given in the request header are correct.
     *
     * @param grantTypes    The grant types given in the request header
     * @return              True if the given grant types are correct else false
     */
    public static boolean checkValidGrantTypes(final List<String> grantTypes) {
        for (String grantType: grantTypes) {
            if (grantType != null && !"authorization_code".equals(grantType)
                    && !"refresh_token".equals(grantType)
                    && !"client_credentials".equals(grantType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is used to check whether response types given in the request header are correct.
     *
     * @param responseTypes     The response types given in the request header
     * @return                  True if the given response types are correct else false
     */
    public static boolean checkValidResponseType(final List<String> responseTypes) {
        for (String responseType: responseTypes) {
            if (responseType != null && !"code".equals(responseType)
                    && !"code id_token".equals(responseType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is used to check whether the jwk is set as revoked at jwks endpoint.
     *
     * @param kid       The key id of the jwk
     * @param jwks      The jwks endpoint of the client
     * @return          True if the jwk is set to revoked, or the revoked keys can't be loaded, else false
     */
    public static boolean checkJWKRevoked(final String kid, final String jwks) {
        boolean isRevoked = false;
        JWKSet jwkSet;
        try {
            jwkSet = JWKSet.load(new URL(jwks));
        } catch (ParseException | IOException e) {
            log.error("Error while loading the revoked jwk set", e);
            return true;
        }
        if (jwkSet != null) {
            for (JWK key: jwkSet.getKeys()) {
                if (key.getKeyID().equals(kid)) {
                    isRevoked = true;
                }
            }
        }
        return isRevoked;
    }

    /**
     * This method is used to get-ot the list of keys from the jwks endpoint.
     *
     * @param jwks      The jwks endpoint
     * @return          JWKSet consists of a set of public keys (JWKs)
     */
    public static JWKSet getListedKeys(final String jwks) {
        JWKSet jwkSet = new JWKSet();
        try {
            jwkSet = JWKSet.load(new URL(jwks));
        } catch (MalformedURLException e) {
            log.error("Malformed jwks uri", e);
        } catch (ParseException | IOException e) {
            log.error("Error while loading the jwk set", e);
        }
        return jwkSet;
    }

    /**
     * This method is used to validate the tls certificate from client in accordance with the SSA.
     *
     * @param subjectDN     The distinguished name of the tls certificate
     * @param valueCN       Value expected for the common name field
     * @param valueOU       Value expected for the organization field
     * @return              True if the certificate is valid else false
     */
    public static boolean validateCert(final String subjectDN, final String valueCN, final String valueOU) {
        int valid = 0;
        try {
            LdapName ldapDN = new LdapName(subjectDN);
            for (Rdn rdn : ldapDN.getRdns()) {
                if ("CN".equals(rdn.getType())
                        && rdn.getValue().toString().equals(valueCN)) {
                    valid++;
                } else if ("OU".equals(rdn.getType())
                        && rdn.getValue().toString().equals(valueOU)) {
                    valid++;
                }
            }
        } catch (InvalidNameException e) {
            log.error("Claim values for subject DN of client cert are not properly assigned ", e);
            return false;
        }
        return (valid == 2);
    }

    /**
     * This method is used to verify the chain of tls certificate.
     *
     * @param jwksEndpoint          The jwks endpoint of the client
     * @param x509Certificate       The certificate that wants to be verified
     * @return                      True if the certificate is valid else false
     */
    public static boolean verifyCertChain(final String jwksEndpoint, final X509Certificate x509Certificate) {
        boolean isCertValid = false;
        JWKSet keys = getListedKeys(jwksEndpoint);
        java.security.cert.X509Certificate tlsCertificate = convert(x509Certificate);
        Base64URL tlsCertThumbPrint = null;
        if (tlsCertificate != null) {
            tlsCertThumbPrint = X509CertUtils.computeSHA256Thumbprint(tlsCertificate);
        }
        List<java.security.cert.X509Certificate> certificates = null;
        if (tlsCertThumbPrint != null) {
            certificates = retrieveCertificates(keys, "TLS");
            for (java.security.cert.X509Certificate certificate : certificates) {
                Base64URL certThumbPrint = X509CertUtils.computeSHA256Thumbprint(certificate);
                if (certThumbPrint != null
                        && tlsCertThumbPrint.decodeToString().equals(certThumbPrint.decodeToString())) {
                    isCertValid = true;
                    break;
                }
            }
        }
        return isCertValid;
    }

    /**
     * This method is used to get the key id of the key generated for transport (use tls).
     *
     * @param keys      List of keys retrieved from jwks endpoint
     * @return          Key id of the transport key
     */
    private static String getTransportCertKID(final JWKSet keys) {
        String transportCertKID = "";
        for (JWK key : keys.getKeys()) {
            if ("tls".equals(String.valueOf(key.getKeyUse()))) {
                transportCertKID = key.getKeyID();
            }
        }
        return transportCertKID;
    }

    /**
     * This method is used to check the mandatory claims present in the request.
     *
     * @param registrationRequest   The request object
     * @return                      True if all the mandatory claims are present else false
     */
    public static boolean checkMandatoryClaims(RegistrationRequest registrationRequest) {
        if (registrationRequest.getIss() != null && registrationRequest.getIat() != null
                && registrationRequest.getExp() != null && registrationRequest.getAud() != null
                && registrationRequest.getJti() != null && registrationRequest.getRedirectURIS() != null
                && registrationRequest.getTokenEndpointAuthMethod() != null && registrationRequest.getGrantTypes()
                != null && registrationRequest.getApplicationType() != null
                && registrationRequest.getSoftwareStatement() != null
                && registrationRequest.getIdTokenSignedResponseAlgg() != null
                && registrationRequest.getRequestObjectSigningAlg() != null) {
            return true;
        }
        return false;
    }

    /**
     * This method is used to validate the software id given in the request.
     *
     * @param registrationRequest   The request object
     * @param softwareStatement Software statement given in the request header
     * @return                  True if the software id is valid else false
     */
    public static boolean checkSSAID(RegistrationRequest registrationRequest, SoftwareStatement softwareStatement) {
        if (registrationRequest.getSoftwareID() != null &&
                registrationRequest.getSoftwareID().equals(softwareStatement.getSoftwareID())) {
            return true;
        }
        return false;
    }

    /**
     * This method is used to get the transport certificate from jwks endpoint.
     *
     * @param jwksEndpoint                      The jwks endpoint of the client
     * @return                                  The transport certificate that is retrieved from the jwks endpoint
     * @throws ClientRegistrationFailureException Client registration failed exception
     */
    public static String getTransportCertificate(final String jwksEndpoint)
            throws ClientRegistrationFailureException {
        JWKSet keys = Utils.getListedKeys(jwksEndpoint);
        String certificate = "";
        if (keys != null) {
            String transportCertKID = Utils.getTransportCertKID(keys);
            JWK transportKey = keys.getKeyByKeyId(transportCertKID);
            if (transportKey == null) {
                throw new ClientRegistrationFailureException("Transport certificate not found in the jwks endpoint");
            }
            try {
                byte[] encodedCert = Base64.getEncoder().encode(Base64.getEncoder().encode(
                        transportKey
                        .getParsedX509CertChain().get(0).getEncoded()));
                certificate = new String(encodedCert, StandardCharsets.UTF_8);
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new ClientRegistrationFailureException("Error while encoding the client certificate" + e);
            }
        }
        return certificate;
    }

    /**
     * This method is to retrieve certificates as x509 objects.
     *
     * @param keys      List of keys retrieved from jwks endpoint
     * @param keyType   Type of the key (sig/tls)
     * @return          Array list of x509 certificate objects
     */
    public static List<java.security.cert.X509Certificate> retrieveCertificates(final JWKSet keys,
                                                                                final String keyType) {
        List<java.security.cert.X509Certificate> certificates = new ArrayList<>();
        for (JWK jwk : keys.getKeys()) {
            if (keyType.equalsIgnoreCase(String.valueOf(jwk.getKeyUse()))
                    && jwk.getParsedX509CertChain() != null && !jwk.getParsedX509CertChain().isEmpty()) {
                java.security.cert.X509Certificate x509Certificate =
                        jwk.getParsedX509CertChain().get(0);
                if (x509Certificate != null) {
                    certificates.add(x509Certificate);
                }
            }
        }
        return certificates;
    }

    /**
     * This method is used to validate the software statement header.
     *
     * @param type          Type of the ssa
     * @param algorithm     Signing algorithm of the ssa
     * @param environment   Environment of the client (sandbox/ production)
     * @return              True if the ssa header is validated
     */
    public static boolean validateSSAHeader(final String type, final String algorithm, final String environment) {
        if ("production".equalsIgnoreCase(environment)) {
            return "JWT".equalsIgnoreCase(type) && ("ES256".equals(algorithm)
                    || "PS256".equals(algorithm));
        } else if ("sandbox".equalsIgnoreCase(environment)) {
            return "JWT".equals(type) && ("RS256".equals(algorithm)
                    || "PS256".equals(algorithm));
        }
        return false;
    }

    /**
     * This method is used the validate the authentication method.
     *
     * @param authMethod    The authentication method
     * @return              True if the authentication method is valid else false
     */
    public static boolean checkAuthMethod(final String authMethod) {
        List<String> authMethods = UKSpecConfigParser.getInstance().getAuthenticationMethods();
        for (String auth : authMethods) {
            if (auth.equals(authMethod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is to validate the request signing and response signing algorithms.
     *
     * @param algorithm     The signing algorithm
     * @return              True if the algorithm is neither ES256 nor PS256, so it is not allowed, else false
     */
    public static boolean checkSigningAlgorithm(final String algorithm) {
        return !"ES256".equals(algorithm) && !"PS256".equals(algorithm);
    }

    /**
     * This method is to generate the kid of the public key in an x509 certificate.
     * kid is generated as the x5t of the public key.
     *
     * @param certificate   X509 certificate that the public key is retrieved from
     * @return              The key id/ x5t of the public key
     */
    public static String getKidFromCertificate(final X509Certificate certificate) {
        String x5t = "";
        RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
        JWK jwk = new RSAKey.Builder(rsaPublicKey)
                .keyID(UUID.randomUUID().toString())
                .build();
        try {
            x5t = jwk.computeThumbprint(HASH_ALGO).toString();
        } catch (JOSEException e) {
            log.error("Error while computing thumbprint");
        }
        return x5t;
    }

    /**
     * This method is to retrieve test/transport certificates from jwks endpoint.
     *
     * @param jwksEndPoint  The jwks endpoint from where the key should be retrieved from
     * @param keyID         The key id of the key that needs to be retrieved
     * @return              The x509 certificate that has the corresponding public key
     */
    public static java.security.cert.X509Certificate getCertificateFromJWKS(final String jwksEndPoint,
                                                                            final String keyID) {
        JWKSet keys = getListedKeys(jwksEndPoint);
        JWK key = keys.getKeyByKeyId(keyID);
        if (key != null) {
            return getCertificateFromJWKS(key);
        } else {
            log.warn("Provided certificate cannot be found in the JWKS endpoint");
        }
        return null;
    }

    /**
     * This method is to retrieve x509 certificate from JWK.
     *
     * @param key   The jwk that the certificate should be retrieved from
     * @return      The X509 certificate object that is retrieved from the JWK
     */
    public static java.security.cert.X509Certificate getCertificateFromJWKS(final JWK key) {
        StringBuilder content = new StringBuilder();
        java.security.cert.X509Certificate certificate = null;
        URL url = null;
        URLConnection urlConnection = null;
        try {
            if (key.getX509CertURL() == null) {
                return null;
            }
            url = new URL(key.getX509CertURL().toString());
            urlConnection = url.openConnection();
        } catch (IOException e) {
            log.error("Error occurred while trying to retrieve the transport certificate from jwks " +
                    "endpoint.", e);
            return certificate;
        }
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
            byte[] decoded = Base64.getDecoder().decode(content.toString().replaceAll(BEGIN_CERT, "")
                    .replaceAll(END_CERT, ""));
            certificate = (java.security.cert.X509Certificate) CertificateFactory
                    .getInstance(X509).generateCertificate(new ByteArrayInputStream(decoded));
        } catch (IOException e) {
            log.error("Exception occurred while trying to retrieve certificate from jwks", e);
        } catch (java.security.cert.CertificateException e) {
            log.error("Error occurred while creating X509Certificate object.", e);
        }
        return certificate;
    }

    /**
     * This method is to check whether the roles and the scopes are matching.
     *
     * @param scopes    Scopes in the request
     * @param roles     Roles of the client
     * @return          True if roles and scopes match else false
     */
    public static boolean checkScope(final List<String> scopes, final ArrayList<String> roles) {
        for (String scope: scopes) {
            if (!allowedScopes.contains(scope)) {
                return false;
            } else if ("accounts".equals(scope) &&
                    !roles.contains("AISP")) {
                return false;
            } else if ("payments".equals(scope) &&
                    !roles.contains("PISP")) {
                return false;
            } else if ("fundsconfirmations".equals(scope) &&
                    !roles.contains("CBPII")) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is used to validate the software statement.
     *
     * @param SSA                                   Software statement
     * @return                                      The software statement class object which has all the details
     * @throws ClientRegistrationFailureException   Client registration failed exception
     */
    public static SoftwareStatement validateStatement(String SSA)
            throws ClientRegistrationFailureException {
        JSONObject decodedSSA = decodeRequestJWT(SSA);
        if (decodedSSA.has("invalid")) {
            throw new ClientRegistrationFailureException("Invalid request jwt");
        }
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        SoftwareStatement softwareStatement;
        SoftwareStatementHeader softwareStatementHeader;
        try {
            softwareStatement = gson.fromJson(decodedSSA.getJSONObject("body").toString(),
                    SoftwareStatement.class);
            softwareStatementHeader = gson.fromJson(decodedSSA.getJSONObject("header").toString(),
                    SoftwareStatementHeader.class);
        } catch (JSONException e) {
            throw new ClientRegistrationFailureException("Error while retrieving request body from json " +
                    "object" + e);
        }
        String environment = softwareStatement.getSoftwareEnvironment();
        String jwksURI;
        if ("production".equalsIgnoreCase(environment)) {
            jwksURI = UKSpecConfigParser.getInstance().getDirectoryJWKSURL();
        } else {
            jwksURI = UKSpecConfigParser.getInstance().getSandboxDirectoryJWKSURL();
        }
        if (!validateSSAHeader(softwareStatementHeader.getContentType(), softwareStatementHeader.getAlg(),
                environment)) {
            throw new ClientRegistrationFailureException("The SSA header is not valid");
        }
        try {
            if (!validateJWTSignature(SSA, jwksURI, softwareStatementHeader.getAlg(),
                    UKSpecConfigParser.getInstance())) {
                throw new ClientRegistrationFailureException("Signature validation failed for SSA");
            }
        } catch (ParseException e) {
            throw new ClientRegistrationFailureException("Error occured while parsing the jwt" + e);
        } catch (MalformedURLException e) {
            throw new ClientRegistrationFailureException("The jwks uri is malformed" + e);
        } catch (BadJOSEException | JOSEException e) {
            throw new ClientRegistrationFailureException("Signature validation failed for SSA" + e);
        }
        if (Utils.checkJWKRevoked(softwareStatementHeader.getKid(), softwareStatement.getSoftwareJwksRevokedEndpoint())) {
            throw new ClientRegistrationFailureException("Revoked SSA");
        }
        if (UKSpecConfigParser.getInstance().validateURIRequired()) {
            if (!checkValidityOfURI(softwareStatement.getLogoURI(), softwareStatement.getClientURI(),
                    softwareStatement.getPolicyURI(), softwareStatement.getTOSURI())) {
                throw new ClientRegistrationFailureException("The policy, logo, terms of service or client uri does " +
                        "not resolve to a valid web page");
            }
        }
        if (!validateRedirectURIs(softwareStatement.getSSARedirectURIS())) {
            throw new ClientRegistrationFailureException("The redirect uris are not valid");
        }
        if (!Utils.validateURIHostNames(softwareStatement.getSSARedirectURIS(), softwareStatement.getLogoURI(),
                softwareStatement.getClientURI(), softwareStatement.getPolicyURI(), softwareStatement.getTOSURI())) {
            throw new ClientRegistrationFailureException("The hostname in redirect uris does not match with the " +
                    "hostnames in other uris");
        }
        return softwareStatement;
    }

    /**
     * This method is to compare two distinguished names and check they are matching.
     *
     * @param referenceDN DN that used as the reference
     * @param comparingDN DN that is compared against the reference
     * @param ignoredRDNs RDNs that are ignored
     * @return true if the DNs match
     */
    public static boolean compareDNs(String referenceDN, String comparingDN, List<String> ignoredRDNs) {

        boolean isValid = false;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Parsing the reference DN: " + referenceDN);
            }
            LdapName referenceLDN = new LdapName(referenceDN);

            if (log.isDebugEnabled()) {
                log.debug("Parsing the comparing DN: " + comparingDN);
            }
            LdapName comparingLDN = new LdapName(comparingDN);

            // Handle both DNs with the fields in different order
            for (Rdn referenceRdn : referenceLDN.getRdns()) {
                if (ignoredRDNs != null && ignoredRDNs.contains(referenceRdn.getType())) {
                    continue;
                }
                boolean rdnFound = false;
                for (Rdn comparingRdn : comparingLDN.getRdns()) {
                    if (referenceRdn.getType().equals(comparingRdn.getType())) {
                        rdnFound = true;
                        isValid = referenceRdn.getValue().toString().equals(comparingRdn.getValue().toString());
                        break;
                    }
                }
                if (!rdnFound) {
                    isValid = false;
                }
                if (!isValid) {
                    log.error(referenceRdn.getType() + " of the reference Subject DN of does not match with the " +
                            "comparing Subject DN");
                    return isValid;
                }
            }
        } catch (InvalidNameException e) {
            log.error("Unable to parse the DN", e);
        }
        return isValid;
    }
}
