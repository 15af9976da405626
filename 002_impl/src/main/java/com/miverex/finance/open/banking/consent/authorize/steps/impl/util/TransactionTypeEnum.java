package com.miverex.finance.open.banking.consent.authorize.steps.impl.util;

/**
 * The consent types the retrieval steps derive from the requested scopes.
 */
public enum TransactionTypeEnum {
    ACCOUNTS, PAYMENTS, FUNDSCONFIRMATIONS, DEFAULT, CONSENTMGT
}
