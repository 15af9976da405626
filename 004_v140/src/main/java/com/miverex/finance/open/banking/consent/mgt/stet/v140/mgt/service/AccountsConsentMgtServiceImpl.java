/*
 * Serves account consent reads through one shared object: the constructor is private, and
 * getInstance returns the single instance built when the class loads. Each getAccountConsent call
 * asks ConsentStoreInitializer for the accounts DAO again and passes the identifier on. It returns
 * the DAO's result and lets the DAO's ConsentMgtException propagate.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service;

import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AccountConsentIdentifier;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence.ConsentStoreInitializer;

/**
 * Account consent service over the accounts DAO that the consent store hands out.
 */
public class AccountsConsentMgtServiceImpl implements AccountsConsentMgtService {

    /**
     * The instance is created eagerly during class initialization, so getInstance needs no locking
     * or null check.
     */
    private static final AccountsConsentMgtServiceImpl instance = new AccountsConsentMgtServiceImpl();

    private AccountsConsentMgtServiceImpl() {

    }

    /**
     * Returns the shared service instance.
     *
     * @return AccountsConsentMgtServiceImpl instance
     */
    public static AccountsConsentMgtServiceImpl getInstance() {

        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccountConsent getAccountConsent(AccountConsentIdentifier consentIdentifier) throws ConsentMgtException {

        return ConsentStoreInitializer.initializeAccountsConsentDAO().getAccountConsent(consentIdentifier);
    }
}
