package com.miverex.finance.open.banking.management.information.reporting.data.retriever.service;

import java.io.UnsupportedEncodingException;

import org.wso2.carbon.identity.application.authentication.framework.config.model.graph.js.JsAuthenticationContext;

/**
 * Authentication Data Extractor Service
 */
@FunctionalInterface
public interface AuthenticationDataRetrieverService {

    /**
     * Get Authentication Data
     *
     * @param context Js Authentication Context
     * @param authenticationStatus Authentication Status
     * @throws UnsupportedEncodingException error occurred while decoding the request
     */
    void authenticationDataExtractor(JsAuthenticationContext context, String authenticationStatus) throws UnsupportedEncodingException;

}
