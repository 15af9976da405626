package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

public class AccountsPostgreStatements extends AccountsSQLStatements {
    /**
     * Binding 10 builds the text '10 MINUTE' before the cast. The window boundary is inclusive.
     */
    @Override
    public String getDuplicateXRequestIds() {
        // The minutes placeholder must stay outside a string literal so that it can be bound.
        return "SELECT X_REQUEST_ID FROM BG_ACCOUNT_INITIALIZATION WHERE X_REQUEST_ID = ? AND " +
                "CONSENT_STATUS_UPDATE_DATETIME >= NOW() - CAST(? || ' MINUTE' AS INTERVAL)";
    }
}
