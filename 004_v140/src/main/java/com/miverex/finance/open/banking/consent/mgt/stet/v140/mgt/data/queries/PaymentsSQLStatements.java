package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * All the sql statements required by the consent management API which is common across DBs.
 */

public abstract class PaymentsSQLStatements {

    /**
     * Initial Request consent statements
     * Store initial payment request.
     *
     * @return SQL statement
     */
    public String storeInitialConsentRequest () {
        // The column order fixes the bind order: resource id, request body, x-request-id, consent
        // status, client id.
        return "INSERT INTO STET_PAYMENT_CONSENT (REQUEST_RESOURCE_ID, REQUEST_BODY, X_REQUEST_ID," +
                " CONSENT_STATUS, CLIENT_ID) VALUES (?, ?, ?, ?, ?)";
    }

    /**
     * Store payment instructions.
     *
     * @return SQL statement.
     */
    public String storePaymentInstructions () {
        return "INSERT INTO STET_PAYMENT_INSTRUCTION (INSTRUCTION_END_TO_END_ID, REQUEST_RESOURCE_ID," +
                " INSTRUCTION_STATUS, INSTRUCTION_BODY) VALUES (?, ?, ?, ?)";
    }

    /**
     * Get resource by id.
     *
     * @return SQL statement.
     */
    public String getInitialRequestById () {
        return "SELECT * FROM STET_PAYMENT_CONSENT WHERE REQUEST_RESOURCE_ID = ?";
    }
    /**
     * Get the client id of a resource when it matches the given client id.
     *
     * @return SQL statement.
     */
    public String getMatchingClientID () {
        // Returns a row only when the resource belongs to the given client. An empty result means
        // either a different client or no such resource.
        return "SELECT CLIENT_ID FROM STET_PAYMENT_CONSENT WHERE REQUEST_RESOURCE_ID = ? AND CLIENT_ID=?";
    }

    /**
     * Get duplicate x-request-ids for the given period of time.
     *
     * @return SQL statement.
     */
    public String getDuplicateXRequestIds () {

        // Binds the x-request-id, then a minute count for the look-back window. Any row returned
        // means the id was already used within that window. The MS SQL and Oracle subclasses
        // override this with their own date arithmetic.
        return "SELECT X_REQUEST_ID FROM STET_PAYMENT_CONSENT WHERE X_REQUEST_ID = ? AND "
                + "REQUEST_INITIATION_TIMESTAMP > NOW() - INTERVAL ? MINUTE";
    }

    /**
     * Get duplicate payment end to end identifications within a resource.
     *
     * @return SQL statement.
     */
    public String getDuplicateEndToEndIds () {

        // Duplicates are checked only within one resource. The same end-to-end id under another
        // resource is not reported.
        return "SELECT INSTRUCTION_END_TO_END_ID FROM STET_PAYMENT_INSTRUCTION " +
                "WHERE INSTRUCTION_END_TO_END_ID = ? AND REQUEST_RESOURCE_ID = ?";
    }

    /**
     * Update payment consent request.
     *
     * @return SQL statement.
     */
    public String updateConsentRequest () {
        // Replaces the whole stored request body together with the status.
        return "UPDATE STET_PAYMENT_CONSENT SET REQUEST_BODY = ?, CONSENT_STATUS = ? WHERE REQUEST_RESOURCE_ID = ?";
    }

    /**
     * Update payment instructions table
     * Update payment instruction.
     *
     * @return SQL statement.
     */
    public String updatePaymentInstructionStatus () {
        return "UPDATE STET_PAYMENT_INSTRUCTION SET INSTRUCTION_STATUS = ? WHERE" +
                " REQUEST_RESOURCE_ID = ? AND INSTRUCTION_END_TO_END_ID=?";
    }

    /**
     * Update all instructions to a specific state.
     *
     * @return SQL statement.
     */
    public String updateSpecificPaymentInstructionStatus () {
        // Sets every instruction of the resource to the first bound status, except those whose
        // status equals the third bound value.
        return "UPDATE STET_PAYMENT_INSTRUCTION SET INSTRUCTION_STATUS = ? WHERE" +
                " REQUEST_RESOURCE_ID = ? AND INSTRUCTION_STATUS != ?";
    }

    /**
     * Instruction Revocation statements
     * Store payment consent revocation history.
     *
     * @return SQL Statement.
     */
    public String storePaymentConsentRevocationHistory() {
        // The Oracle subclass overrides this table name. Keep it matching
        // getPaymentRevocationById.
        return "INSERT INTO STET_PAYMENT_CONSENT_REVOCATION_HISTORY " +
                "(REVOKED_BY, REQUEST_RESOURCE_ID, INSTRUCTION_END_TO_END_ID, REASON) VALUES " +
                "(?, ?, ?, ?)";
    }

    /**
     * Retrieve Payment instruction by id.
     *
     * @return SQL statement.
     */
    public String getPaymentInstructionsById() {
        return "SELECT * FROM STET_PAYMENT_INSTRUCTION WHERE REQUEST_RESOURCE_ID = ?";
    }

    /**
     * Retrieve payment revocation by id.
     *
     * @return SQL statement.
     */
    public String getPaymentRevocationById() {
        return "SELECT * FROM STET_PAYMENT_CONSENT_REVOCATION_HISTORY WHERE REQUEST_RESOURCE_ID = ? AND " +
                "INSTRUCTION_END_TO_END_ID = ?";
    }

    /**
     * Get unrejected instructions.
     *
     * @return SQL statement.
     */
    public String getUnrejectedInstructions() {
        // Returns every instruction of the resource whose status differs from the bound value.
        return "SELECT * FROM STET_PAYMENT_INSTRUCTION WHERE REQUEST_RESOURCE_ID = ? AND INSTRUCTION_STATUS != ?";
    }

    /**
     * Payment Status statements.
     * Get consent status by resource id.
     *
     * @return SQL statement.
     */
    public String getConsentStatusById() {
        return "SELECT CONSENT_STATUS FROM STET_PAYMENT_CONSENT WHERE REQUEST_RESOURCE_ID = ?";
    }

    /**
     * Update payment consent status.
     *
     * @return SQL statement.
     */
    public String updateConsentStatus() {
        return "UPDATE STET_PAYMENT_CONSENT SET CONSENT_STATUS = ? WHERE REQUEST_RESOURCE_ID = ?";
    }

    /**
     * Consent mapping table statements.
     * Store payment consent mapping for traceability.
     *
     * @return SQL statement.
     */
    public String storePaymentConsentMapping() {
        return "INSERT INTO STET_PAYMENT_CONSENT_USER_MAPPING (USER_ID, REQUEST_RESOURCE_ID, DEBTOR_ACCOUNT)" +
                " VALUES (?, ?, ?)";
    }

}
