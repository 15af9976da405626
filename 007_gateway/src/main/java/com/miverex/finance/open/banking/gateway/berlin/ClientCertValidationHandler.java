/*
 * Admits a request only when its TLS client certificate carries the role configured for the API.
 * handleRequest takes the first certificate from the connection. mapRole turns those subject DN
 * attribute types that equal one of four configured attribute names into role labels, and
 * validateAPIRole looks for psd2Role among those labels. On success the certificate can be copied
 * into a request header. On any failure handleAuthFailure sends back a 401 with a WWW-Authenticate
 * challenge; SignatureValidationHandler calls the same method. The configuration fields are filled
 * through the public setters.
 */
package com.miverex.finance.open.banking.gateway.berlin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.rest.AbstractHandler;

/**
 * TPP Certificate validation handler.
 */
public class ClientCertValidationHandler extends AbstractHandler {

    private static final Log log = LogFactory.getLog(ClientCertValidationHandler.class);
    /**
     * The role label the certificate must carry. It is compared with the labels mapRole produces,
     * such as "PaymentInitiation".
     */
    private String psd2Role;
    /**
     * Kept as text; getCertificateAsHeader turns it into a Boolean.
     */
    private String certificateAsHeader;
    /**
     * This field and the next three hold DN attribute type names, one per role. A name is only
     * considered if the certificate's RDN type contains "OID".
     */
    private String accountServicing;
    private String paymentInitiation;
    private String accountInformation;
    private String cardBasedPaymentInstruments;

    /**
     * Axis2 property holding the peer certificate chain as an X509Certificate array.
     */
    private static final String SSL_CLIENT_AUTH = "ssl.client.auth.cert.X509";
    private static final String SSL_CLIENT_CERT = "SSL_CLIENT_CERT";
    private static final String OID = "OID";

    private static final String APPLICATION_HEADER = "application/soap+xml";
    private static final String AUTHENTICATION_HEADER = "realm=\"WSO2 Open Banking\"";


    @Override
    public boolean handleRequest(MessageContext messageContext) {

        org.apache.axis2.context.MessageContext axis2MessageContext =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        // Null when the client presented no certificate, which leads straight to the 401 below.
        Object sslCertObject = axis2MessageContext.getProperty(SSL_CLIENT_AUTH);
        boolean isRequestValid = false;

        if (sslCertObject != null) {
            X509Certificate[] certs = (X509Certificate[]) sslCertObject;
            // Only the first entry of the chain is examined; the rest are ignored.
            X509Certificate x509Certificate = certs[0];
            String subjectDN = x509Certificate.getSubjectDN().getName();
            Map<String, String> validCertificateRoles = mapRole(subjectDN);

            // An empty map means either no configured role attribute was found or the DN could not
            // be parsed. Both cases are logged and rejected.
            if (!validCertificateRoles.isEmpty()) {
                if (validateAPIRole(validCertificateRoles)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Certificate authentication completed");
                    }
                    if (getCertificateAsHeader()) {
                        setCertificateAsHeader(axis2MessageContext, x509Certificate);
                    }
                    isRequestValid = true;
                }
            } else {
                log.error("The specified OIDs are not passed through the certificate");
            }

        } else {
            log.error("Certificate not passed through the request");
        }
        // Every rejected path, including a role mismatch, sends the 401 here, so the caller only
        // sees false.
        if (!isRequestValid) {
            handleAuthFailure(messageContext);
        }
        return isRequestValid;
    }


    private boolean validateAPIRole(Map<String, String> validCertificateRoles) {
        // Compares role labels, not attribute names. For example, with psd2Role
        // "AccountInformation", a map from the configured account-information type to
        // "AccountInformation" matches.
        for (String key : validCertificateRoles.values()) {
            if (getPsd2Role().equals(key)) {
                return true;
            }
        }
        log.error("The specified role is not set as an API property");
        return false;
    }


    /**
     * Only the attribute type is matched; the attribute's value in the DN is ignored. RDN types
     * without "OID" in them are skipped. If one type was configured for several roles, the order
     * of the if chain decides which label it gets.
     */
    private Map<String, String> mapRole(String subjectDN) {
        Map<String, String> certificateRoles = new HashMap<>();
        try {
            LdapName ldapDN = new LdapName(subjectDN);
            for (Rdn rdn : ldapDN.getRdns()) {
                if (rdn.getType().contains(OID)) {
                    if (getAccountInformation().equals(rdn.getType())) {
                        certificateRoles.put(getAccountInformation(),
                                "AccountInformation");
                    } else if (getAccountServicing().equals(rdn.getType())) {
                        certificateRoles.put(getAccountServicing(),
                                "AccountServicing");
                    } else if (getPaymentInitiation().equals(rdn.getType())) {
                        certificateRoles.put(getPaymentInitiation(),
                                "PaymentInitiation");
                    } else if (getCardBasedPaymentInstruments().equals(rdn.getType())) {
                        certificateRoles.put(getCardBasedPaymentInstruments(),
                                "CardBasedPaymentInstruments");
                    }
                }
            }
        } catch (InvalidNameException e) {
            // The DN is parsed in the LdapName constructor, before the loop. A parse error
            // therefore leaves the map empty and the request is rejected.
            log.error("Invalid subject DN properties", e);
        }
        return certificateRoles;
    }

    private void setCertificateAsHeader(
            org.apache.axis2.context.MessageContext axis2MessageContext,
            X509Certificate x509Certificate) {
        try {
            byte[] encodedData = x509Certificate.getEncoded();
            // Standard Base64 of the DER bytes with no line breaks, so it fits in a single header
            // value.
            byte[] base64Encoded = Base64.encodeBase64(encodedData);

            Object headers = axis2MessageContext.getProperty("TRANSPORT_HEADERS");
            Map headersMap = (Map) headers;
            // Added to the request's own transport header map, so it travels on with the request.
            headersMap.put(SSL_CLIENT_CERT, new String(base64Encoded, StandardCharsets.UTF_8));
        } catch (CertificateEncodingException e) {
            log.error("Error while adding client certificate to HTTP header", e);
        }
    }

    @Override
    public boolean handleResponse(MessageContext messageContext) {
        return true;
    }


    /**
     * Sends the 401 with its WWW-Authenticate challenge back to the client.
     */
    static void handleAuthFailure(MessageContext messageContext) {

        org.apache.axis2.context.MessageContext axis2MC =
                ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        // The reply is given a SOAP 1.2 message type even though no body is sent.
        axis2MC.setProperty("messageType",
                APPLICATION_HEADER);
        Map<String, String> headers = new HashMap<>();
        headers.put("WWW-Authenticate", AUTHENTICATION_HEADER);
        // Replaces the whole header map, so only WWW-Authenticate goes back with the 401.
        axis2MC.setProperty("TRANSPORT_HEADERS", headers);
        axis2MC.setProperty("HTTP_SC", HttpStatus.SC_UNAUTHORIZED);
        axis2MC.setProperty("NO_ENTITY_BODY", Boolean.TRUE);
        // These three lines mark the context as a reply with no destination, so sendBack returns
        // it to the client.
        messageContext.setResponse(true);
        messageContext.setProperty("RESPONSE", "true");
        messageContext.setTo(null);
        Axis2Sender.sendBack(messageContext);
    }

    public String getPsd2Role() {
        return psd2Role;
    }

    public void setPsd2Role(String psd2Role) {
        this.psd2Role = psd2Role;
    }

    public Boolean getCertificateAsHeader() {
        // True only for the text "true" in any letter case. Null or any other value turns the
        // header off.
        return Boolean.valueOf(certificateAsHeader);
    }

    public void setCertificateAsHeader(String certificateAsHeader) {
        this.certificateAsHeader = certificateAsHeader;
    }

    public String getAccountServicing() {
        return accountServicing;
    }

    public void setAccountServicing(String accountServicing) {
        this.accountServicing = accountServicing;
    }

    public String getPaymentInitiation() {
        return paymentInitiation;
    }

    public void setPaymentInitiation(String paymentInitiation) {
        this.paymentInitiation = paymentInitiation;
    }

    public String getAccountInformation() {
        return accountInformation;
    }

    public void setAccountInformation(String accountInformation) {
        this.accountInformation = accountInformation;
    }

    public String getCardBasedPaymentInstruments() {
        return cardBasedPaymentInstruments;
    }

    public void setCardBasedPaymentInstruments(String cardBasedPaymentInstruments) {
        this.cardBasedPaymentInstruments = cardBasedPaymentInstruments;
    }
}
