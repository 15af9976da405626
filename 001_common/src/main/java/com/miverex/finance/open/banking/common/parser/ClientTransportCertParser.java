package com.miverex.finance.open.banking.common.parser;

import com.miverex.finance.open.banking.common.exception.OpenBankingException;

import javax.security.cert.X509Certificate;

/**
 * Client transport certificate parser.
 */
public interface ClientTransportCertParser {

    /**
     * Parse X509 client transport certificate from client request header to X509 Certificate Object.
     *
     * @param clientTransportCert Client transport certificate from client request
     * @return Parsed Certificate object
     * @throws OpenBankingException Open banking exception
     */
    X509Certificate parse(String clientTransportCert) throws OpenBankingException;
}
