/*
 * Picks the signing key and the header key ID from the key type of the authentication context, so
 * production and sandbox requests each use their own primary signing certificate. The UK header
 * claims come unchanged from the parent's single-argument buildClaims.
 */
package com.miverex.finance.open.banking.gateway.jws;

import com.nimbusds.jose.JWSHeader;
import com.miverex.finance.open.banking.common.identity.IdentityConstants;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;
import com.miverex.finance.open.banking.common.identity.retirevers.ServerIdentityRetriever;

import java.security.Key;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.apimgt.gateway.handlers.security.AuthenticationContext;

/**
 * UK specific handler that signs with the key of the environment of the request.
 */
public class UKMultikeyJwsSignatureHandler extends UKJwsSignatureHandler {

    private static final Log log = LogFactory.getLog(UKMultikeyJwsSignatureHandler.class);

    /**
     * Only the exact strings "PRODUCTION" and "SANDBOX" resolve a key. Any other key type reaches
     * the exception, and a null key type fails on equals.
     */
    @Override
    protected Optional<Key> getSigningKey(AuthenticationContext authContext)
            throws OpenBankingIdentityException {
        if (authContext.getKeyType().equals("PRODUCTION")) {
            return ServerIdentityRetriever.getPrimaryCertificate(IdentityConstants.CertificateType.SIGNING,
                    IdentityConstants.EnviromentType.PRODUCTION);
        } else if (authContext.getKeyType().equals("SANDBOX")) {
            return ServerIdentityRetriever.getPrimaryCertificate(IdentityConstants.CertificateType.SIGNING,
                    IdentityConstants.EnviromentType.SANDBOX);
        }
        throw new OpenBankingIdentityException("Error while retrieving the signing key. Could not identify environment.");
    }

    /**
     * Unlike getSigningKey, every key type other than "PRODUCTION", including unknown ones, gets
     * the sandbox key ID here.
     */
    @Override
    public JWSHeader.Builder buildClaims(String messagePayload, AuthenticationContext authContext) {

        if (authContext.getKeyType().equals("PRODUCTION")) {
            // The parent builder already holds the algorithm, critical parameters, iss, tan and
            // iat, so only the kid is added here.
            return super.buildClaims(messagePayload)
                    .keyID((String) IdentityConstants.PRIMARY_SIGNING_CERT_KID.get());
        } else {
            return super.buildClaims(messagePayload)
                    .keyID((String) IdentityConstants.SANDBOX_SIGNING_CERT_KID.get());
        }
    }
}
