/*
 * Holds account ids, consented permissions and a transaction date window as read-only properties.
 * There are no setters, but the lists are stored by reference.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

import java.util.List;

/**
 * Model class to encapsulate List of account info and permissions.
 */
public class AccountValidationInfo {

    private List<String> permissions;
    private List<String> accountIds;
    private String transactionFromDateTime;
    private String transactionToDateTime;

    /**
     * The parameter names differ from the fields: account becomes accountIds, and fromDate and
     * toDate fill the two transaction window strings.
     */
    public AccountValidationInfo(List<String> account, List<String> permissions, String fromDate, String toDate) {
        this.accountIds = account;
        this.permissions = permissions;
        this.transactionFromDateTime = fromDate;
        this.transactionToDateTime = toDate;
    }

    public List<String> getAccountIds() {
        return accountIds;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getTransactionFromDateTime() {
        return transactionFromDateTime;
    }

    public String getTransactionToDateTime() {
        return transactionToDateTime;
    }
}
