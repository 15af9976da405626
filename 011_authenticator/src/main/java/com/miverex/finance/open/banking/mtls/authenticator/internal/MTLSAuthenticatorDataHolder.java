/*
 * Eagerly created singleton that carries the ApplicationIdentityService from the OSGi component to
 * other classes in this bundle; the component sets it on bind and sets null on unbind.
 */
package com.miverex.finance.open.banking.mtls.authenticator.internal;

import com.miverex.finance.open.banking.common.identity.ApplicationIdentityService;

/**
 * MTLS Authenticator Internal DataHolder.
 */
public class MTLSAuthenticatorDataHolder {

    private static MTLSAuthenticatorDataHolder instance = new MTLSAuthenticatorDataHolder();
    /**
     * Null until the component binds the service.
     */
    private ApplicationIdentityService identityService;

    private MTLSAuthenticatorDataHolder() {

    }

    public static MTLSAuthenticatorDataHolder getInstance() {

        return instance;
    }

    public ApplicationIdentityService getIdentityService() {

        return identityService;
    }

    public void setIdentityService(ApplicationIdentityService identityService) {

        this.identityService = identityService;
    }
}
