/*
 * Downloads and parses a JWK set from a URL, using a connection timeout, a read timeout and a size
 * limit taken from the common config. I/O failures and parse failures are turned into identity
 * exceptions with separate messages.
 */
package com.miverex.finance.open.banking.common.identity.retirevers;

import com.nimbusds.jose.jwk.JWKSet;
import com.miverex.finance.open.banking.common.config.CommonConfigParser;
import com.miverex.finance.open.banking.common.identity.exceptions.OpenBankingIdentityException;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

public class JWKRetriever {

    /**
     * These static limits are read from the config singleton once, when the class loads, so later
     * config changes are not picked up.
     */
    private static final int jwksSizeLimit = CommonConfigParser.getInstance().getOBIdnRetrieverJWKSSizeLimit();

    private static final int jwksConnectionTimeout =
            CommonConfigParser.getInstance().getOBIdnRetrieverJWKSConnectionTimeout();

    private static final int jwksReadTimeout = CommonConfigParser.getInstance().getOBIdnRetrieverJWKReadTimeout();

    public JWKSet getJWKSetFromEndpoint(URL jwksUrl) throws OpenBankingIdentityException {

        try {
            return JWKSet.load(
                    jwksUrl,
                    jwksConnectionTimeout,
                    jwksReadTimeout,
                    jwksSizeLimit);
        } catch (IOException e) {
            throw new OpenBankingIdentityException("Unable to retrieve JWKS Url", e);
        } catch (ParseException e) {
            // Reached when a response was fetched but its body does not parse as a JWK set.
            throw new OpenBankingIdentityException("Unable to parse JWKs", e);
        }
    }

}
