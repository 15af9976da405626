/*
 * Holds one multi-authorization record for a consent: the client, the chosen account, an expiry,
 * the required number of approvers, and a map of approving users keyed by user ID, each with its
 * own status. Builder creates a new record from the consent details and a list of user IDs, and
 * sets the required count to the number of distinct users added. Date fields are copied on the way
 * in and out, so callers cannot change a stored time through a reference they hold.
 */
package com.miverex.finance.open.banking.multiple.authorization.mgmt.model;

import com.miverex.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a Multiple Authorization Data.
 */
public class MultipleAuthorizationData {

    private int authorizationId;
    private Date authorizationExpiryTime;
    private String clientId;
    private String consentId;
    private int numberOfFullAuthorizedUsers;
    /**
     * Keyed by user ID; it stays null unless it is set directly or filled by Builder.
     */
    private Map<String, MultipleAuthorizationUser> users;
    private String status;
    private Date createdTimestamp;
    private Date updatedTimestamp;
    private String selectedAccount;

    /**
     * All three dates start at the moment of construction, so the date getters have a value to
     * copy before any setter runs.
     */
    public MultipleAuthorizationData() {
        authorizationExpiryTime = new Date();
        createdTimestamp = new Date();
        updatedTimestamp = new Date();
    }

    public String getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(String selectedAccount) {
        this.selectedAccount = selectedAccount;
    }

    public int getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(int authorizationId) {
        this.authorizationId = authorizationId;
    }

    public int getNumberOfFullAuthorizedUsers() {
        return numberOfFullAuthorizedUsers;
    }

    public void setNumberOfFullAuthorizedUsers(int numberOfFullAuthorizedUsers) {
        this.numberOfFullAuthorizedUsers = numberOfFullAuthorizedUsers;
    }

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public Map<String, MultipleAuthorizationUser> getUsers() {
        return users;
    }

    /**
     * Stores the given map itself rather than a copy, so later changes the caller makes to that
     * map show up here.
     */
    public void setUsers(Map<String, MultipleAuthorizationUser> user) {
        this.users = user;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getAuthorizationExpiryTime() {
        return new Date(authorizationExpiryTime.getTime());
    }

    public void setAuthorizationExpiryTime(Date authorizationExpiryTime) {
        // A null argument throws NullPointerException, because getTime is read before anything is
        // stored.
        this.authorizationExpiryTime = new Date(authorizationExpiryTime.getTime());
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Date getCreatedTimestamp() {
        return new Date(createdTimestamp.getTime());
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = new Date(createdTimestamp.getTime());
    }

    public Date getUpdatedTimestamp() {
        return new Date(updatedTimestamp.getTime());
    }

    public void setUpdatedTimestamp(Date updatedTimestamp) {
        this.updatedTimestamp = new Date(updatedTimestamp.getTime());
    }

    /**
     * Counts users whose status string equals APPROVED; a null map gives 0, and users with a null
     * or any other status are skipped. Example: users with APPROVED, REJECTED and APPROVED give 2.
     */
    public int getNumberOfAuthorizedUsers() {
        long count = 0;
        if (users != null) {
            count =  users.values().stream().filter(user
                    -> MultipleAuthorizationUserStatusEnum.APPROVED.toString().equals(user.getStatus())).count();
        }
        return (int) count;
    }

    public static class Builder {

        private Date authorizationExpiryTime;
        private String clientId;
        private String consentId;
        private String selectedAccount;
        private Map<String, MultipleAuthorizationUser> userHashMap;

        public Builder(Date authorizationExpiryTime, String clientId, String consentId,
                       String selectedAccount) {
            this.authorizationExpiryTime = new Date(authorizationExpiryTime.getTime());
            this.clientId = clientId;
            this.consentId = consentId;
            this.userHashMap = new HashMap<>();
            this.selectedAccount = selectedAccount;
        }

        /**
         * Each user starts with only the user ID set. Adding the same ID again replaces the
         * earlier entry, so a duplicate counts once.
         */
        public Builder addUser(String userId) {
            MultipleAuthorizationUser authorizationUser = new MultipleAuthorizationUser();
            authorizationUser.setUserId(userId);
            userHashMap.put(userId, authorizationUser);
            return this;
        }

        public MultipleAuthorizationData build() {
            MultipleAuthorizationData authorizationData = new MultipleAuthorizationData();
            authorizationData.consentId = this.consentId;
            authorizationData.clientId = this.clientId;
            authorizationData.authorizationExpiryTime = this.authorizationExpiryTime;
            // The required approval count is the number of distinct users added. Users added to
            // the builder after build change the shared map but not this number.
            authorizationData.numberOfFullAuthorizedUsers = this.userHashMap.size();
            authorizationData.users = this.userHashMap;
            authorizationData.selectedAccount = this.selectedAccount;
            return authorizationData;
        }
    }

}
