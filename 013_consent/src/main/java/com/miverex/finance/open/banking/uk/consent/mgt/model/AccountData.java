/*
 * Holds the data section of an account-access consent request: the requested permissions and three
 * date-times. The date-times are kept as strings, and nothing here parses or checks them.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;
import java.util.List;

/**
 * Data section of an account-access consent request.
 */
public class AccountData {

    /**
     * The getter returns the stored list itself, so changes made through it also change this
     * object. The list is null until it is set.
     */
    private List<PermissionsEnum> permissions;
    /**
     * Kept as text exactly as received; any format check happens elsewhere.
     */
    private String expirationDateTime;
    /**
     * Start of the transaction window; like the end below, it stays null when the request leaves
     * it out.
     */
    private String transactionFromDateTime;
    private String transactionToDateTime;

    public List<PermissionsEnum> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<PermissionsEnum> permissions) {
        this.permissions = permissions;
    }

    public String getExpirationDateTime() {
        return expirationDateTime;
    }

    public void setExpirationDateTime(String expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    public String getTransactionFromDateTime() {
        return transactionFromDateTime;
    }

    public void setTransactionFromDateTime(String transactionFromDateTime) {
        this.transactionFromDateTime = transactionFromDateTime;
    }

    public String getTransactionToDateTime() {
        return transactionToDateTime;
    }

    public void setTransactionToDateTime(String transactionToDateTime) {
        this.transactionToDateTime = transactionToDateTime;
    }
}
