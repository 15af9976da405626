package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Account-access consent request as the TPP sent it; stored as JSON with these field names.
 */
public class AccountConsentRequest {

    private String requestId;
    private AccountData accountData;
    private AccountRisk risk;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public AccountData getAccountData() {
        return accountData;
    }

    public void setAccountData(AccountData accountData) {
        this.accountData = accountData;
    }

    public AccountRisk getRisk() {
        return risk;
    }

    public void setRisk(AccountRisk risk) {
        this.risk = risk;
    }
}
