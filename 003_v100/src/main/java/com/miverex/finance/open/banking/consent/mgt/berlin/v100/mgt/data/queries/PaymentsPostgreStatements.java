package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

public class PaymentsPostgreStatements extends PaymentsSQLStatements {
    /**
     * Binding 10 yields '10 MINUTE' before the cast. The boundary is inclusive.
     */
    @Override
    public String getDuplicateXRequestIds() {
        // The minutes placeholder must stay outside a string literal so that it can be bound.
        return "SELECT X_REQUEST_ID FROM BG_PAYMENT_CONSENT WHERE X_REQUEST_ID = ? AND " +
                "REQUEST_INITIATION_TIMESTAMP >= NOW() - CAST(? || ' MINUTE' AS INTERVAL)";
    }
}
