/*
 * Supplies the SQL text for the multi-authorization tables as strings with positional ?
 * parameters, which callers bind in the listed column order. The methods hold no state, and each
 * call returns the same literal statement.
 */
package com.miverex.finance.open.banking.multiple.authorization.mgmt.data.constants;

/**
 * Contains sql statements that can be used in different contexts.
 */
public class MultipleAuthorizationSQLStatements {

    public String storeMultiAuthorizationData() {
        // Binds eight values in this order: status, consent ID, client ID, selected account, total
        // authorizations, expiry, creation time and status update time.
        return "INSERT INTO OB_MULTI_AUTHORIZATION (STATUS, CONSENT_ID, CLIENT_ID, SELECTED_ACCOUNT, " +
                "NUMBER_OF_TOTAL_AUTHORIZATIONS,AUTHORIZATION_EXPIRY_DATE," +
                "CREATED_TIMESTAMP, STATUS_UPDATED_TIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    public String getMultiAuthorizationData() {
        return "SELECT * FROM OB_MULTI_AUTHORIZATION WHERE CONSENT_ID = ?";
    }

    public String getMultiAuthorizationUserData() {
        return "SELECT * FROM OB_MULTI_AUTHORIZATION_USER WHERE ID = ?";
    }

    public String getStatusOfUsers() {
        return "SELECT STATUS,USER_ID FROM OB_MULTI_AUTHORIZATION_USER WHERE ID = ?";
    }

    public String storeMultiAuthorizationUsers() {
        return "INSERT INTO OB_MULTI_AUTHORIZATION_USER (ID,USER_ID,STATUS,CREATED_TIMESTAMP) VALUES (?,?,?,?) ";
    }

    public String updateMultiAuthorizationUserStatus() {
        // Changes only rows where both ID and USER_ID match the bound values.
        return "UPDATE OB_MULTI_AUTHORIZATION_USER SET STATUS = ? WHERE ID = ? AND USER_ID = ? ";
    }

    public String updateMultiAuthorizationStatus() {
        return "UPDATE OB_MULTI_AUTHORIZATION SET STATUS = ?, STATUS_UPDATED_TIMESTAMP = ? WHERE CONSENT_ID = ? ";
    }

    public String deleteMultiAuthorizationData() {
        return "DELETE FROM OB_MULTI_AUTHORIZATION WHERE ID = ?";
    }

}
