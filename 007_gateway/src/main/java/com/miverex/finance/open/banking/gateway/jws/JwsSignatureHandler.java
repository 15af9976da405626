/*
 * Validates detached JWS signatures on incoming requests and signs outgoing responses as a Synapse
 * REST handler. For a request that is not a GET and has both an authentication context and an
 * x-jws-signature header, it rebuilds the payload and splices it back into the detached JWS. It
 * then verifies the result against the application's signing certificates, which come from a cache
 * backed by the identity service in OBGatewayDataHolder, and then runs claim validation. Each
 * rejection first sends an error response and then returns false to stop the flow. When message
 * signing is enabled, responses to POST, PUT and PATCH get a detached RS256 signature from the
 * server's primary signing key in the same header. Overridable hooks let subclasses change
 * pre-checks, header claims, deferred critical parameters, claim checks and the signing key.
 */
package com.miverex.finance.open.banking.gateway.jws;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.OpenBankingException;
import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;
import com.miverex.finance.open.banking.common.identity.IdentityConstants;
import com.miverex.finance.open.banking.common.identity.cache.ApplicationPublicCertificateCache;
import com.miverex.finance.open.banking.common.identity.cache.ApplicationPublicCertificateCacheKey;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.models.ApplicationCertificates;
import com.miverex.finance.open.banking.common.identity.retirevers.ServerIdentityRetriever;
import com.miverex.finance.open.banking.common.identity.utils.OBIdentityUtil;
import com.miverex.finance.open.banking.gateway.internal.OBGatewayDataHolder;
import com.miverex.finance.open.banking.gateway.jws.models.ValidationFailureCause;
import com.miverex.finance.open.banking.gateway.util.HandlerUtils;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.AbstractHandler;
import org.wso2.carbon.apimgt.gateway.handlers.security.APISecurityUtils;
import org.wso2.carbon.apimgt.gateway.handlers.security.AuthenticationContext;

/**
 * Signature validation handler.
 */
public class JwsSignatureHandler extends AbstractHandler {

    /**
     * One header name is used both for reading the client's signature and for writing the
     * gateway's response signature.
     */
    protected static final String JWS_HEADER = "x-jws-signature";
    /**
     * JWS header parameter from RFC 7797; a false value means the signature covers the raw
     * payload, not its base64url form.
     */
    private static final String B64_CLAIM_KEY = "b64";
    private static final Log log = LogFactory.getLog(JwsSignatureHandler.class);

    @Override
    public boolean handleRequest(MessageContext messageContext) {
        // Null when the gateway has not authenticated the request; validation is then skipped and
        // the request passes.
        AuthenticationContext authContext = APISecurityUtils.getAuthenticationContext(messageContext);
        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        Map headerMap = (Map) axis2MC.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);

        // A present value is the final verdict; with the default hook every GET returns true here,
        // and only an empty result continues to verification.
        Optional<Boolean> isApplicable = preProcessValidation(messageContext, headerMap);
        if (isApplicable.isPresent()) {
            return isApplicable.get();
        }


        // Requests without the signature header skip validation and fall through to return true.
        if ((authContext != null) && headerMap.containsKey(JWS_HEADER)) {
            Optional<String> payloadString = Optional.empty();
            try {
                // An empty Optional here also skips validation, because the check below needs a
                // payload.
                payloadString = HandlerUtils.buildMessagePayload(axis2MC, headerMap);
            } catch (OpenBankingException e) {
                log.error("Unable to build request payload", e);

                // Returning false after sending the failure response halts further mediation of
                // the request.
                sendValidationFailure(messageContext, ValidationFailureCause.INTERNAL_SERVER_ERROR);
                return false;
            }

            if (log.isDebugEnabled()) {
                log.debug("Request Applicable for JWS Validation");
            }

            // If no application name can be built from the auth context, verification is skipped
            // and the request is allowed.
            Optional<String> appName = OBIdentityUtil.buildApplicationNameFromAuthContext(authContext);
            String jwsSignature = (String) headerMap.get(JWS_HEADER);

            if (appName.isPresent() && payloadString.isPresent()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Built application name %s for request", appName.get()));
                    log.debug("Payload extracted from request");
                }

                boolean verified;
                try {
                    // A false result means a failure response has already been sent; only internal
                    // errors arrive as exceptions and are mapped to a server-error response.
                    verified = validateMessageSignature(messageContext,
                            appName.get(),
                            jwsSignature,
                            payloadString.get());
                } catch (OpenBankingException e) {
                    log.error("Unable to validate message signature for the application " + appName.get(), e);

                    sendValidationFailure(messageContext, ValidationFailureCause.INTERNAL_SERVER_ERROR);
                    return false;
                }

                if (!verified) {
                    // The failure response is sent already.
                    log.error("Signature validation failed for the application " + appName.get());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Subclasses override this to force an outcome for some requests; the default lets only GETs
     * bypass signature checking.
     */
    public Optional<Boolean> preProcessValidation(MessageContext messageContext, Map headerMap) {

        // Note: Signature validation for GET request is optional.
        if (messageContext.isDoingGET()) {
            return Optional.of(true);
        }
        return Optional.empty();
    }

    @Override
    public boolean handleResponse(MessageContext messageContext) {
        // When signing is disabled in the UK spec configuration, the response passes through with
        // its headers unchanged.
        if (UKSpecConfigParser.getInstance().isMessegeSigningEnabled()) {

            String httpMethod = messageContext.getProperty("REST_METHOD").toString();

            org.apache.axis2.context.MessageContext axis2MC =
                    ((Axis2MessageContext) messageContext).getAxis2MessageContext();
            Map headers =
                    (Map) axis2MC.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
            AuthenticationContext authContext = APISecurityUtils.getAuthenticationContext(messageContext);

            Optional<String> payloadString = Optional.empty();

            // Only these methods get a payload built, so responses to other methods keep
            // payloadString empty and get no signature header.
            if ("POST".equals(httpMethod) || "PUT".equals(httpMethod) || "PATCH".equals(httpMethod)) {
                try {
                    payloadString = HandlerUtils.buildMessagePayload(axis2MC, headers);
                } catch (OpenBankingException e) {
                    log.error("Unable to build request payload", e);

                    sendValidationFailure(messageContext, ValidationFailureCause.INTERNAL_SERVER_ERROR);
                    return false;
                }
            }

            if (payloadString.isPresent()) {
                try {
                    // Adds the detached JWS (header..signature) to the transport header map,
                    // replacing any existing x-jws-signature entry.
                    headers.put(JWS_HEADER, makeJWSSignature(payloadString.get(), authContext));
                } catch (OpenBankingException e) {
                    log.error("Unable to sign request", e);

                    sendValidationFailure(messageContext, ValidationFailureCause.INTERNAL_SERVER_ERROR);
                    return false;
                }
            }

            // Stores the modified map back as the transport headers property of the Axis2 context.
            axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, headers);
        }
        return true;
    }

    /*
     * In default implementation device has to validate any critical claim that is there in
     *  validated JWS
     */
    public Set<String> differedCriticalClaims() {
        // Names returned here are passed to the verifier as understood critical parameters; with
        // the default empty set, a JWS whose crit header lists anything other than b64 fails
        // verification.
        return new HashSet<>();
    }

    /*
     * In default implementation no claim added
     */
    public JWSHeader.Builder buildClaims(String messagePayload, AuthenticationContext authContext) {
        // The default ignores the auth context and delegates to the payload-only variant; override
        // this one to use caller details in the header.
        return buildClaims(messagePayload);
    }

    /**
     * Build headers.
     *
     * @param messagePayload
     * @return JWSHeader.Builder
     */
    public JWSHeader.Builder buildClaims(String messagePayload) {
        // Produces a header with only alg RS256; any kid, crit or custom parameters must come from
        // an override.
        return new JWSHeader.Builder(JWSAlgorithm.RS256);
    }

    /**
     * - device implementation can validate any claim that
     * - is present in the header.
     */
    public boolean validateClaims(MessageContext messageContext, JWSHeader claims, String applicationName) {
        // Called only after a signature verifies. An override that returns false must send its own
        // failure response, because validateMessageSignature returns this value directly.
        return true;
    }

    /**
     * Send a validation failure response for the given cause.
     */
    public void sendValidationFailure(MessageContext messageContext, ValidationFailureCause cause) {
        // Delegates to HandlerUtils.handleFailure with the HTTP code and message carried by the
        // cause.
        HandlerUtils.handleFailure(
                messageContext,
                cause.getCode(),
                cause.getMessage()
        );
    }

    /**
     * Verify signature for the payload.
     *
     * @param jwsSignature
     * @return
     * @throws OpenBankingException
     */
    private boolean validateMessageSignature(MessageContext messageContext,
                                             String appName,
                                             String jwsSignature,
                                             String payload) throws OpenBankingException {
        // Key lookup failures propagate as OpenBankingException, which handleRequest turns into an
        // internal-server-error response.
        List<RSAKey> rsaKeyList = getApplicationRSAKeyList(appName);

        String reconstructedJws = null;
        try {
            // A malformed or payload-less signature counts as a client error (INVALID_SIGNATURE),
            // not a server fault.
            reconstructedJws = reconstructJws(jwsSignature, payload);
        } catch (OpenBankingException e) {
            log.error("Unable to reconstruct JWS", e);

            sendValidationFailure(messageContext, ValidationFailureCause.INVALID_SIGNATURE);
            return false;
        }

        JWSObject jwsObject;
        boolean b64Encoded;
        try {
            jwsObject = JWSObject.parse(reconstructedJws);
            // Read from the parsed header; false switches verification to the unencoded-payload
            // path below.
            b64Encoded = isB64HeaderVerifiable(jwsObject);
        } catch (ParseException e) {
            throw new OpenBankingException("Unable to parse JWS signature", e);
        }

        // Copied into a new set so that adding b64 never changes whatever set an override returns.
        Set<String> criticalClaims = new HashSet<>(differedCriticalClaims());
        if (!b64Encoded) {
            // An unencoded-payload JWS must list b64 in crit, so the verifier is told b64 is
            // understood; without this, every such signature would be rejected.
            criticalClaims.add(B64_CLAIM_KEY);
        }

        boolean verified = false;

        // Tries each certificate key in turn and stops at the first match, e.g. with two keys
        // where the first fails and the second matches, verified ends true. A JOSEException from
        // any key aborts the loop instead of trying the next key.
        for (RSAKey rsaKey : rsaKeyList) {
            JWSVerifier verifier;
            try {
                verifier = new RSASSAVerifier(rsaKey.toRSAPublicKey(), criticalClaims);
            } catch (JOSEException e) {
                throw new OpenBankingException("Unable to create JWS verifier from key", e);
            }
            try {
                verified = b64Encoded ? jwsObject.verify(verifier)
                        : verifyUnencodedPayload(verifier, jwsObject, payload);
                if (verified) {
                    break;
                }
            } catch (JOSEException e) {
                throw new OpenBankingException("Unable to verify JWS signature", e);
            }
        }

        if (verified) {
            // validateClaims sends its own failure response.
            return validateClaims(messageContext, jwsObject.getHeader(), appName);
        }

        // Also reached when the key list is empty, so an application without usable certificates
        // is rejected as an invalid signature.
        sendValidationFailure(messageContext, ValidationFailureCause.INVALID_SIGNATURE);
        return false;
    }

    /**
     * Get the primary signing certificate as the signing key.
     *
     * @param authenticationContext authentication context of the api
     * @return
     */

    protected Optional<Key> getSigningKey(AuthenticationContext authenticationContext)
            throws OpenBankingIdentityException {

        // The default ignores the auth context. makeJWSSignature casts the result to PrivateKey,
        // so an override must return a private key or signing fails with ClassCastException.
        return ServerIdentityRetriever.getPrimaryCertificate(IdentityConstants.CertificateType.SIGNING);
    }

    /**
     * Make JWS signature using RSA.
     *
     * @param messagePayload
     * @param authContext
     * @return
     * @throws OpenBankingException
     */
    private String makeJWSSignature(String messagePayload, AuthenticationContext authContext)
            throws OpenBankingException {

        Optional<Key> signingKey;
        try {
            signingKey = getSigningKey(authContext);
        } catch (OpenBankingIdentityException e) {
            throw new OpenBankingException("Unable to load primary signing certificate", e);
        }

        if (signingKey.isPresent()) {
            JWSSigner signer = new RSASSASigner((PrivateKey) signingKey.get());

            // Prepare JWS object with the message as payload
            JWSObject jwsObject = new JWSObject(buildClaims(messagePayload, authContext).build(),
                    new Payload(messagePayload));

            //Sign the JWSObject
            try {
                // The header comes from buildClaims(payload, authContext), so subclass overrides
                // decide what the signed header contains.
                jwsObject.sign(signer);
            } catch (JOSEException e) {
                throw new OpenBankingException("Unable to sign payload", e);
            }

            // Serialise JWS object to compact format
            String jwsString = jwsObject.serialize();

            // Compact form is header.payload.signature; detaching blanks the middle, giving
            // header..signature for the response header.
            return constructDetachedJWS(jwsString);
        } else {
            // An empty Optional from getSigningKey becomes an exception, which handleResponse maps
            // to a server-error response.
            throw new OpenBankingException("Signing key is not present");
        }
    }

    /**
     * Method to retrieve a RSA Key by taking appName.
     *
     * @param appName name of the application
     * @return
     * @throws OpenBankingException
     */
    private List<RSAKey> getApplicationRSAKeyList(String appName) throws OpenBankingException {
        List<RSAKey> rsaKeyList = new ArrayList<>();
        ApplicationCertificates applicationCertificates = null;

        // The lookup is keyed by (SIGNING, appName); on a miss, the supplier asks the identity
        // service for the application's public signing certificates.
        ApplicationPublicCertificateCache appCache = new ApplicationPublicCertificateCache();
        ApplicationIdentityService identityServiceInstance =
                OBGatewayDataHolder.getInstance().getApplicationIdentityService();

        IdentityConstants.CertificateType certType = IdentityConstants.CertificateType.SIGNING;

        try {
            applicationCertificates = (ApplicationCertificates) appCache.getFromCacheOrRetrieve(
                    ApplicationPublicCertificateCacheKey.of(certType, appName),
                    () -> identityServiceInstance.getPublicCertificates(appName, certType, true));
        } catch (OpenBankingIdentityException e) {
            throw new OpenBankingException("Unable to retrieve certificate for application", e);
        }

        // A certificate that fails to parse is logged and skipped, so the key list can be shorter
        // than the certificate list or empty.
        for (X509Certificate certificate : applicationCertificates.getCertificateList()) {
            try {
                // RSAKey.parse takes the RSA public key from the X.509 certificate for use with
                // RSASSAVerifier.
                rsaKeyList.add(RSAKey.parse(certificate));
            } catch (JOSEException e) {
                log.error("Unable to parse certificate", e);
            }
        }

        return rsaKeyList;
    }

    /**
     * Attach payload into JWS signature.
     *
     * @param jwsSignature
     * @param payload
     * @return
     * @throws OpenBankingException
     */

    private String reconstructJws(String jwsSignature,  String payload) throws OpenBankingException {
        // A detached signature cannot be checked without content, so an empty payload is refused
        // before splitting.
        if (StringUtils.isEmpty(payload)) {
            throw new OpenBankingException("Payload is required for JWS reconstruction");
        }

        // String.split keeps inner empty strings but drops trailing ones. For example, "hhh..sss"
        // gives three parts, "hhh", "" and "sss", while "hhh." gives only one part and ends in the
        // exception below.
        String[] jwsParts = jwsSignature.split("\\.");

        if (log.isDebugEnabled()) {
            log.debug(String.format("Found %d parts in JWS for reconstruction", jwsParts.length));
        }

        if (jwsParts.length > 1) {
            // The payload slot is overwritten even if it already held text, so the verified
            // payload is always the actual message body.
            jwsParts[1] = Base64URL.encode(payload).toString();

            return String.join(".", jwsParts);
        }

        throw new OpenBankingException("Required number of parts not found in " +
                "JWS for reconstruction");
    }

    /**
     * Construct detached JWS by removing the payload from JWS signature.
     *
     * @param jws
     * @return
     * @throws OpenBankingException
     */
    private String constructDetachedJWS(String jws) throws OpenBankingException {
        if (StringUtils.isEmpty(jws)) {
            throw new OpenBankingException("JWS is required for detached JWS construction");
        }

        String[] jwsParts = jws.split("\\.");

        if (jwsParts.length > 1) {
            // For example, "hhh.ppp.sss" splits into three parts, and blanking the middle rejoins
            // them as "hhh..sss".
            jwsParts[1] = "";

            return String.join(".", jwsParts);
        }

        throw new OpenBankingException("Required number of parts not found in " +
                "JWS for reconstruction");
    }

    private boolean verifyUnencodedPayload(JWSVerifier verifier, JWSObject jwsObject, String payload)
            throws JOSEException {
        // RFC 7797 signing input for b64 false is the base64url header, a dot, then the raw
        // payload bytes in UTF-8, with no base64url step on the payload.
        byte[] signingInput = (jwsObject.getHeader().toBase64URL().toString() + "." + payload)
                .getBytes(StandardCharsets.UTF_8);
        return verifier.verify(jwsObject.getHeader(), signingInput, jwsObject.getSignature());
    }

    private boolean isB64HeaderVerifiable(JWSObject jwsObject) {
        JWSHeader jwsHeader = jwsObject.getHeader();
        Object b64Value = jwsHeader.getCustomParam(B64_CLAIM_KEY);

        // A missing b64 parameter means the standard encoded payload (true); a header with "b64":
        // false yields false.
        return b64Value != null ? ((Boolean) b64Value) : true;
    }
}
