/*
 * Pairs the consent that passed validation with the list of accounts it covers. Both fields start
 * null and are stored by reference. The consent is the Berlin Group AccountConsent model, whose
 * account, balance and transaction lists may each be null.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.validation.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model.AccountConsent;

import java.util.List;

/**
 * The validated consent and the accounts it gives access to.
 */
public class AccountValidationInfo {

    private AccountConsent accountConsentInfo;
    private List<AccountInfo> accountList;

    public AccountConsent getAccountConsentInfo() {
        return accountConsentInfo;
    }

    public void setAccountConsentInfo(AccountConsent accountConsentInfo) {
        this.accountConsentInfo = accountConsentInfo;
    }

    public List<AccountInfo> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<AccountInfo> accountList) {
        this.accountList = accountList;
    }
}
