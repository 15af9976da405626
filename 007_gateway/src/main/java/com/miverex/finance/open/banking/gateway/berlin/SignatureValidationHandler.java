/*
 * Accepts a request only when its HTTP message signature verifies against the client's TLS
 * certificate. handleRequest builds the body and requires Digest, Signature and date headers. It
 * compares the Digest header with a hash of the body. It then parses the Signature header into
 * parameters and requires the rsa-sha256 algorithm, a keyId carrying SN and CA, and a
 * covered-headers list that includes digest. Finally it rebuilds the signing string from the
 * listed headers and verifies it with the public key of the first client certificate. Only a
 * missing certificate sends a 401; other failures are logged and the handler returns false.
 */
package com.miverex.finance.open.banking.gateway.berlin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.security.cert.X509Certificate;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.AbstractHandler;
import org.apache.synapse.transport.passthru.util.RelayUtils;

/**
 * Validate signature in HTTP header.
 */
public class SignatureValidationHandler extends AbstractHandler {

    private static final Log log = LogFactory.getLog(SignatureValidationHandler.class);
    private static final String DIGEST = "Digest";
    private static final String DATE = "date";
    private static final String SIGNATURE_HEADER = "Signature";
    private static final String SIGNATURE_HEADER_ELEMENT = "signature";
    private static final String ALGORITHM = "algorithm";
    /**
     * The only value accepted for the algorithm parameter; it is verified as SHA256withRSA.
     */
    private static final String RSA_SHA_256 = "rsa-sha256";
    private static final String SHA_256_WITH_RSA = "SHA256withRSA";
    private static final String HEADERS = "headers";
    private static final String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";
    private static final String SSL_CLIENT_AUTH = "ssl.client.auth.cert.X509";
    private static final String KEY_ID = "keyId";
    /**
     * keyId must contain both of these entries; their values are not checked.
     */
    private static final String SN = "SN";
    private static final String CA = "CA";

    @Override
    public boolean handleRequest(MessageContext messageContext) {

        org.apache.axis2.context.MessageContext axis2MessageContext =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        Object transportHeaders =
                axis2MessageContext.getProperty(TRANSPORT_HEADERS);
        Object authenticationHeaders =
                axis2MessageContext.getProperty(SSL_CLIENT_AUTH);
        boolean isRequestValid = false;

        try {
            // Reads the body into the message so the JSON payload below can be turned into a
            // string. A failure is logged and processing continues.
            RelayUtils.buildMessage(axis2MessageContext);
        } catch (IOException e) {
            log.error("Error while building the message", e);
        } catch (XMLStreamException e) {
            log.error("Error while streaming the message", e);
        }
        // The digest is computed over this string as rendered from the built JSON payload, not
        // over the raw bytes received.
        String requestBodyString = JsonUtil.jsonPayloadToString(axis2MessageContext);

        if (validateHeaders(transportHeaders)) {
            // The digest is checked before the certificate and the signature, so a body mismatch
            // fails without looking at the certificate.
            if (digestValidation
                    (((TreeMap) transportHeaders).get(DIGEST).toString(), requestBodyString)) {
                X509Certificate[] certs = (X509Certificate[]) authenticationHeaders;
                // A null property casts to null and is caught here, along with an empty chain.
                // This is the only path where this handler sends a reply itself.
                if (certs == null || certs.length == 0) {
                    log.error("Client certificate not passed through the request");
                    ClientCertValidationHandler.handleAuthFailure(messageContext);
                    return false;
                }
                X509Certificate x509Certificate = certs[0];
                if (validateSignature(transportHeaders, x509Certificate)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Signature validation successfully completed");
                    }
                    isRequestValid = true;
                } else {
                    log.error("Signature validation failed");
                }
            }
        }
        return isRequestValid;
    }

    private boolean validateHeaders(Object transportHeaders) {

        // All three headers must be present; the first missing one is logged and ends the check.
        if (((TreeMap) transportHeaders).get(DIGEST) == null) {
            log.error("Digest header not passed through the request");
            return false;
        } else if (((TreeMap) transportHeaders).get(SIGNATURE_HEADER) == null) {
            log.error("Signature header not passed through the request");
            return false;
        } else if (((TreeMap) transportHeaders).get(DATE) == null) {
            log.error("Date header not passed through the request");
            return false;
        }
        return true;
    }

    private boolean digestValidation(String digestHeader, String requestBodyString) {

        try {
            // Splits on the first "=" only, so Base64 padding stays in the value: "SHA-256=abc="
            // gives algorithm "SHA-256" and value "abc=". A header with no "=" fails.
            String[] digestAttribute = digestHeader.split("=", 2);
            if (digestAttribute.length < 2) {
                log.error("Digest validation failed");
                return false;
            }
            String digestAlgorithm = digestAttribute[0];
            String digestValue = digestAttribute[1];

            // The algorithm name from the header goes straight to MessageDigest; an unknown name
            // is logged and fails.
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            byte[] digestHash = messageDigest.digest(requestBodyString.getBytes(StandardCharsets.UTF_8));

            String generatedDigest = Base64.getEncoder().encodeToString(digestHash);
            // Compared with the standard Base64 form of the hash, case-sensitively.
            if (generatedDigest.equals(digestValue)) {
                if (log.isDebugEnabled()) {
                    log.debug("Digest validation successfully completed");
                }
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            log.error("Algorithm not supported", e);
        }
        log.error("Digest validation failed");
        return false;
    }

    private boolean validateSignature
            (Object transportHeaders, X509Certificate x509Certificate) {
        try {
            String signatureHeader =
                    ((TreeMap) transportHeaders).get(SIGNATURE_HEADER).toString();

            // Parameters are split on quote, comma and space. For example, keyId="SN=1,CA=x",
            // algorithm="rsa-sha256" becomes keyId="SN=1,CA=x and algorithm="rsa-sha256.
            String[] signatureElements = signatureHeader.split("\", ");
            Map<String, String> signatureMap = getSignatureMap(signatureElements);
            if (!RSA_SHA_256.equals(signatureMap.get(ALGORITHM))) {
                log.error("Signature algorithm not supported");
                return false;
            }
            String keyId = signatureMap.get(KEY_ID);
            // keyId is split on "," and then each part on "=", so "SN=1,CA=x" yields SN and CA. A
            // missing keyId fails.
            if (keyId == null || !validateKeyId(keyId.split(","))) {
                return false;
            }
            Signature signature = Signature.getInstance(SHA_256_WITH_RSA);
            signature.initVerify(x509Certificate.getPublicKey());
            // Without a headers parameter the list is just "date". That list then fails the digest
            // check below, so senders must list digest explicitly.
            String[] headerElements = {DATE};
            if (signatureMap.get(HEADERS) != null) {
                // Split on single spaces, e.g. "date digest" gives [date, digest]. A double space
                // yields an empty name, which fails the lookup in generateSigningString.
                headerElements = signatureMap.get(HEADERS).split(" ");
            }
            if (Arrays.stream(headerElements).noneMatch(DIGEST::equalsIgnoreCase)) {
                log.error("Digest header not included in the signature");
                return false;
            }

            byte[] decodedSignature = Base64.getDecoder().
                    decode(signatureMap.get(SIGNATURE_HEADER_ELEMENT).
                            getBytes(StandardCharsets.UTF_8));
            // Null means a listed header is missing from the request.
            String signingString = generateSigningString(headerElements, transportHeaders);
            if (signingString == null) {
                return false;
            }
            signature.update(signingString.getBytes(StandardCharsets.UTF_8));

            // Verifies with the certificate's public key. A false result is returned without a log
            // here; the caller logs it.
            return signature.verify(decodedSignature);
        } catch (NoSuchAlgorithmException e) {
            log.error("Invalid Algorithm", e);
        } catch (SignatureException e) {
            log.error("Signature verification failed", e);
        } catch (InvalidKeyException e) {
            log.error("Invalid public key", e);
        }
        return false;
    }

    private Map<String, String> getSignatureMap(String[] signatureElements) {
        // Each element is split at the first =" and its trailing quote is removed, e.g.
        // signature="abc" gives signature mapped to abc. Elements without =" are dropped, and a
        // repeated name keeps its last value.
        return Arrays.stream(signatureElements)
                .map(signatureElement -> signatureElement.split("=\"", 2))
                .filter(signatureValue -> signatureValue.length == 2)
                .collect(Collectors.toMap(signatureValue -> signatureValue[0],
                        signatureValue -> StringUtils.removeEnd(signatureValue[1], "\""), (a, b) -> b)
                );
    }

    private boolean validateKeyId(String[] keyIdElements) {
        // Parts are split on every "=", so only the text up to a second "=" is kept as the value:
        // "CA=CN=x" maps CA to "CN". Parts without "=" are dropped.
        Map<String, String> keyIdMap = Arrays.stream(keyIdElements)
                .map(element -> element.split("="))
                .filter(keyValue -> keyValue.length >= 2)
                .collect(Collectors.toMap(keyValue -> keyValue[0],
                        keyValue -> keyValue[1], (a, b) -> b)
                );
        return keyIdMap.get(SN) != null && keyIdMap.get(CA) != null;
    }

    private String generateSigningString(String[] headerElements, Object transportHeaders) {
        List<String> headerList = new ArrayList<>();
        Collections.addAll(headerList, headerElements);
        StringBuilder signatureHeader = new StringBuilder();

        // Lines follow the order of the headers list and use the names as written there, e.g.
        // "date: <value>\ndigest: <value>".
        for (Object header : headerList) {
            if (((TreeMap) transportHeaders).get(header) == null) {
                log.error("Required header element not passed through the request header");
                return null;
            }
            signatureHeader.append(header).append(": ").
                    append(((TreeMap) transportHeaders).get(header).
                            toString()).append("\n");
        }
        // Drops the final newline. The list is never empty here, because the digest check already
        // required at least one entry.
        return signatureHeader.substring(0, signatureHeader.length() - 1);
    }

    @Override
    public boolean handleResponse(MessageContext messageContext) {
        return true;
    }
}
