/*
 * Holds the data section of an account-access consent response: the consent id, three date-times,
 * the status and the permissions. Date-times are strings and the status is an AccountStatusEnum;
 * every field is filled through a setter, and none is checked or derived here.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import com.miverex.finance.open.banking.uk.consent.mgt.util.AccountStatusEnum;
import com.miverex.finance.open.banking.uk.consent.mgt.util.PermissionsEnum;
import java.util.List;

/**
 * Data section of an account-access consent response.
 */
public class AccountResponseData {

    /**
     * Id of the account-access consent this response describes.
     */
    private String accountRequestId;
    /**
     * Creation time as a string. No format is enforced here, so callers must set the same format
     * for this and the other date-time fields.
     */
    private String creationDateTime;
    /**
     * Time of the last status change. Nothing here updates it when setStatus is called, so callers
     * must set both together.
     */
    private String statusUpdateDateTime;
    /**
     * Expiry of the consent as a string, null when none was set.
     */
    private String expirationDateTime;
    private String transactionFromDateTime;
    private String transactionToDateTime;
    /**
     * Typed as an enum, so only AccountStatusEnum values can be set, unlike the free-text status
     * fields elsewhere.
     */
    private AccountStatusEnum status;
    /**
     * Returned and stored as the same list object, with no copy made.
     */
    private List<PermissionsEnum> permissions;

    public String getAccountRequestId() {
        return accountRequestId;
    }

    public void setAccountRequestId(String accountRequestId) {
        this.accountRequestId = accountRequestId;
    }

    public String getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(String creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public String getStatusUpdateDateTime() {
        return statusUpdateDateTime;
    }

    public void setStatusUpdateDateTime(String statusUpdateDateTime) {
        this.statusUpdateDateTime = statusUpdateDateTime;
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

    public AccountStatusEnum getStatus() {
        return status;
    }

    public void setStatus(AccountStatusEnum status) {
        this.status = status;
    }

    public List<PermissionsEnum> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<PermissionsEnum> permissions) {
        this.permissions = permissions;
    }
}
