/*
 * Stores and reads STET payment consents over JDBC. Each consent is one row keyed by a random
 * resource id, with one child row per credit transfer instruction keyed by its end-to-end id, plus
 * a revocation history and a user-to-consent mapping. Write methods take a connection from
 * JDBCPersistenceManager, turn auto-commit off, set a savepoint, and run several statements as one
 * unit, rolling back to the savepoint before throwing ConsentMgtException. Reads and revocations
 * first compare the caller's client id with the stored one and return an error-flagged
 * PaymentSetupResponse on mismatch rather than throwing. All SQL text comes from the injected
 * PaymentsSQLStatements, so the setString indexes bound here must follow each statement's
 * placeholder order.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data;

import com.miverex.finance.open.banking.common.config.stet.STETSpecConfigParser;
import com.miverex.finance.open.banking.common.exception.ConsentMgtException;
import com.miverex.finance.open.banking.common.exception.InvalidPayloadException;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsSQLStatements;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.util.PaymentsUtil;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.AdvancedPaymentConsent;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentInitiationRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBody;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBodyCreditTransferTransaction;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentRequestBodySupplementaryData;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model.PaymentSetupResponse;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.persistence.JDBCPersistenceManager;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.PaymentInformationStatusEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.StatusReasonInformationEnum;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.util.TransactionStatusEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-request state beyond the SQL provider. Each public method opens its own connection.
 * The duplicate, client and revocation-reason lookups also open separate connections of their own,
 * while the instruction helpers reuse the caller's connection so that they join its open
 * transaction.
 */
public class PaymentsConsentDAOImpl implements PaymentsConsentDAO {

    private static Log log = LogFactory.getLog(PaymentsConsentDAOImpl.class);
    /**
     * Shared configuration singleton. Here it only supplies the duplicate X-Request-ID window,
     * read afresh on each store or revoke call as a string and parsed in isXRequestIdDuplicate.
     */
    private static STETSpecConfigParser parser = STETSpecConfigParser.getInstance();

    /**
     * Source of every SQL string used below. The positional parameters each method binds assume
     * the column order that these statements define, so changing a statement means checking every
     * setString index that feeds it.
     */
    private PaymentsSQLStatements sqlStatements;

    public PaymentsConsentDAOImpl(PaymentsSQLStatements sqlStatements) {
        this.sqlStatements = sqlStatements;
    }

    /**
     * Creates a consent. It rejects a repeated X-Request-ID, then inserts the consent row with a
     * new UUID resource id and status RCVD, and inserts one row with status PDNG per credit
     * transfer instruction. All of this commits as one transaction. The response carries only the
     * new resource id and the request's successful report URL; the stored JSON is not echoed back.
     */
    @Override
    public PaymentSetupResponse storeConsentRequest(PaymentInitiationRequestBody requestBody, String xRequestID,
                                                    String clientID) throws ConsentMgtException {

        PaymentSetupResponse responseBody = new PaymentSetupResponse();

        // The duplicate check runs on its own connection before the insert connection is opened,
        // so a repeated id is refused before anything is written.
        if(isXRequestIdDuplicate(xRequestID,parser.getTimeIntervalForDuplicateCheck())){
            throw new ConsentMgtException("Duplicate X-Request-ID: " + xRequestID);
        }
        // The whole request is serialized once and stored as the second parameter of the consent
        // insert. getPaymentRequestById later parses that text back into a PaymentRequestBody.
        String requestJSON = PaymentsUtil.toJSON(requestBody);

        String storeConsentSql = sqlStatements.storeInitialConsentRequest();
        String storePaymentInstructionsSql = sqlStatements.storePaymentInstructions();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Every failure path below rolls back to this savepoint, so the consent row and any
            // instruction rows already inserted for this request are undone together.
            Savepoint savepoint = connection.setSavepoint();

            // With auto-commit off, the consent insert and the instruction inserts become visible
            // only at the commit after the response is built.
            connection.setAutoCommit(false);
            try (PreparedStatement storeConsentStatement = connection.prepareStatement(storeConsentSql)) {

                // Generate request resource id
                String requestResourceId = UUID.randomUUID().toString();
                // Two status vocabularies are used: each instruction starts as PDNG (transaction
                // status), and the consent as a whole starts as RCVD (payment information status).
                TransactionStatusEnum transactionStatus = TransactionStatusEnum.PDNG;
                PaymentInformationStatusEnum paymentInformationStatus = PaymentInformationStatusEnum.RCVD;
                // Parameter order for the consent insert: resource id, request JSON, X-Request-ID,
                // consent status, client id.
                storeConsentStatement.setString(1, requestResourceId);
                storeConsentStatement.setString(2, requestJSON);
                storeConsentStatement.setString(3, xRequestID);
                storeConsentStatement.setString(4, paymentInformationStatus.toString());
                storeConsentStatement.setString(5, clientID);

                // Persist items in request
                int consentCount = storeConsentStatement.executeUpdate();

                // The instruction list must be non-null. An empty list stores and commits a
                // consent with no instruction rows, because the loop simply does nothing and
                // consentCount is still checked afterwards.
                List<PaymentRequestBodyCreditTransferTransaction> instructionList = requestBody
                        .getCreditTransferTransaction();

                // Iterate instructions and persist them
                for (PaymentRequestBodyCreditTransferTransaction paymentInstruction : instructionList) {
                    try (PreparedStatement storeInstructionStatement = connection
                            .prepareStatement(storePaymentInstructionsSql)) {
                        // The end-to-end id serves both as the instruction's key in the insert and
                        // as the value checked for duplicates, so paymentId must be present on
                        // every instruction.
                        String paymentInstructionId = paymentInstruction.getPaymentId().getEndToEndId();
                    	//check for duplicate endToEndID
                        if (isEndToEndIdDuplicate(connection, paymentInstructionId, requestResourceId)){
                            // The rollback comes before the throw, so a duplicate in, say, the
                            // third instruction also removes the consent row and the first two
                            // instructions.
                            connection.rollback(savepoint);
                            throw new InvalidPayloadException("Duplicate Instruction ID: " + paymentInstructionId);
                        }

                        // Each instruction is serialized on its own and stored beside its
                        // end-to-end id. getInstructionsByPaymentId later returns that text as
                        // instructionBody.
                        String paymentInstructionString = PaymentsUtil.toJSON(paymentInstruction);
                        // Parameter order for the instruction insert: end-to-end id, parent
                        // resource id, transaction status, instruction JSON.
                        storeInstructionStatement.setString(1, paymentInstructionId);
                        storeInstructionStatement.setString(2, requestResourceId);
                        storeInstructionStatement.setString(3, transactionStatus.toString());
                        storeInstructionStatement.setString(4, paymentInstructionString);
                        // Persist instructions of particular request
                        storeInstructionStatement.executeUpdate();
                    } catch (SQLException exception) {
                        // A SQL failure on one instruction discards the whole request, including
                        // instructions inserted earlier in this loop.
                        connection.rollback(savepoint);
                        throw new ConsentMgtException(
                                "Error occurred while inserting payments instruction details.",
                                exception);
                    }
                }
                // consentCount is the row count from the consent insert. The instructions were
                // already inserted before this check, so the else branch has to roll them back as
                // well.
                if (consentCount > 0) {

                    // Create consent initiation object from persisted data and send the response
                    PaymentRequestBodySupplementaryData supplementaryData = new PaymentRequestBodySupplementaryData();
                    // The request's supplementary data must be non-null. Only its successful
                    // report URL is copied into the response.
                    supplementaryData.setSuccessfulReportUrl(
                            requestBody.getSupplementaryData().getSuccessfulReportUrl());
                    PaymentRequestBody paymentRequestBody = new PaymentRequestBody();
                    paymentRequestBody.setSupplementaryData(supplementaryData);
                    paymentRequestBody.setResourceId(requestResourceId);

                    responseBody.setRequestBody(paymentRequestBody);
                } else {
                    // Undoes the instruction rows inserted in the loop above, since the consent
                    // insert reported zero rows.
                    connection.rollback(savepoint);
                    throw new ConsentMgtException(
                            "Error occurred while inserting payments consent initiation details for request " +
                                    "resource id: '%s'.",
                            requestResourceId);
                }

                // Commit connection
                connection.commit();

                // The resource id is logged only after a successful commit.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Payment consent request is saved in the database with request " +
                            "resource id: '%s'.", requestResourceId));
                }
            } catch (SQLException exception) {
                // Catches failures of the consent insert, its prepare or the instruction loop's
                // rollback. It rolls back before wrapping the error, so no partial consent
                // remains.
                connection.rollback(savepoint);
                throw new ConsentMgtException(
                        "Error occurred while inserting payments consent initiation details.",
                        exception);
            }
        } catch (SQLException exception) {
            // Catches failures in obtaining the connection, setting the savepoint or auto-commit,
            // an inner rollback, or closing the connection.
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    exception);
        }

        return responseBody;
    }

    /**
     * Returns one consent with its instructions. It verifies the client id, reads the consent row,
     * reads its instruction rows on the same connection, adds rejection reasons where the status
     * is RJCT, and assembles the response through PaymentsUtil. An unmatched id gives an
     * error-flagged response rather than an exception.
     */
    @Override
    public PaymentSetupResponse getPaymentRequestById(String paymentId, String clientId) throws ConsentMgtException {
        // isClientIDIdentical returns false whenever its query finds no row for this payment and
        // client pair. In that case the caller gets the generic client-mismatch response and no
        // consent data is read.
        if(!isClientIDIdentical(paymentId,clientId)){
            log.error("Client Id missmatch.");
            return getClientMismatchErrorResponse();
        }

        PaymentSetupResponse responseBody;
        String getConsentSql = sqlStatements.getInitialRequestById();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
           try (PreparedStatement getStatement = connection.prepareStatement(getConsentSql)) {

                getStatement.setString(1, paymentId);

                try (ResultSet resultSet = getStatement.executeQuery()) {

                    if (resultSet.next()) {
                        // Both columns come from the getInitialRequestById query. CONSENT_STATUS
                        // must be non-null, because it is compared with equals below.
                        String requestBodyString = resultSet.getString("REQUEST_BODY");
                        String status = resultSet.getString("CONSENT_STATUS");
                        // The reason stays null unless the consent is rejected. PaymentsUtil
                        // receives that null as is.
                        String reason = null;
                        // The instructions are read on this same connection, and each carries its
                        // own status and reason, independent of the consent-level reason.
                        ArrayList<HashMap> instructions = getInstructionsByPaymentId(paymentId, connection);

                        PaymentRequestBody requestBody = PaymentsUtil.fromJson(requestBodyString);

                        // The status is compared as text with TransactionStatusEnum.RJCT, while
                        // the revoke and user-consent paths write the consent status from
                        // PaymentInformationStatusEnum. The branch matches only when the stored
                        // text equals that RJCT text.
                        if(status.equals(TransactionStatusEnum.RJCT.toString())){
                            // "ALL" is the instruction id under which whole-consent revocations
                            // are recorded, both by the revoke method's ALL case and by
                            // storeUserConsent. The lookup opens its own connection.
                            reason = getRevocationReason(paymentId, "ALL");
                        }

                        responseBody = PaymentsUtil.getPaymentSetUpResponse(requestBody, status, reason,
                                instructions);

                        // Commit connection
                        connection.commit();

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Retrieved payment consent details with payment ID: '%s', " +
                                    "by the query: '%s'", paymentId, getConsentSql));
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No record found for the given payment ID: '%s'", paymentId));
                        }
                        // The not-found case is reported in the response body with the payment id
                        // in the message, so callers must check the error status instead of
                        // catching an exception.
                        responseBody = new PaymentSetupResponse();
                        responseBody.setErrorStatus(true);
                        responseBody.setErrorMessage(String.format("No record found for the given payment ID: " +
                                "'%s'", paymentId));
                    }
                } catch (SQLException exception) {
                    // The three nested catches only change the message wording: result-set
                    // problems, statement or query problems, and connection problems are each
                    // wrapped in ConsentMgtException.
                    throw new ConsentMgtException(
                            "Error occurred while closing result set in payments consent initiation details " +
                                    "retrieval for payment ID: " + paymentId, exception);
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while retrieving payments consent initiation details for payment ID: "
                                + paymentId, exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    exception);
        }
        return responseBody;
    }

    /**
     * Revokes a whole consent or selected instructions in one transaction. It first checks the
     * client id and the X-Request-ID. It writes one DS02 revocation-history row per listed id and
     * marks the listed instructions RJCT, or all of them for a sole "ALL" entry. It sets the
     * consent to RJCT with the new body when the submitted status is RJCT or when no unrejected
     * instructions remain.
     */
    @Override
    public PaymentSetupResponse revokeConsentRequest(PaymentRequestBody requestBody, String resourceID, String xRequestID,
                                         String clientID, ArrayList<String> instructionIDs) throws ConsentMgtException {
        // The client check comes before the duplicate X-Request-ID check. A mismatched client
        // therefore gets an error response, even when its request id repeats a recent one.
        if(!isClientIDIdentical(resourceID,clientID)){
            log.error("Client Id missmatch.");
            return getClientMismatchErrorResponse();
        }

        PaymentSetupResponse responseBody = new PaymentSetupResponse();

        if(isXRequestIdDuplicate(xRequestID,parser.getTimeIntervalForDuplicateCheck())){
            throw new ConsentMgtException("Duplicate X-Request-ID: " + xRequestID);
        }
        // This JSON replaces the stored request body whenever the consent row is updated below,
        // whether at the first update or at the all-rejected update.
        String requestJSON = PaymentsUtil.toJSON(requestBody);

        String storeConsentRevocationSql = sqlStatements.storePaymentConsentRevocationHistory();
        String updateConsentSql = sqlStatements.updateConsentRequest();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // The savepoint covers the consent update, the history rows and the instruction
            // updates, so a SQL failure among them undoes all of them at the catch below.
            Savepoint savepoint = connection.setSavepoint();

            connection.setAutoCommit(false);
            try (PreparedStatement updateConsentStatement = connection.prepareStatement(updateConsentSql)) {
                try (PreparedStatement storeRevocationStatement = connection.prepareStatement(storeConsentRevocationSql)) {

                    // The submitted body's payment information status must be non-null. Only RJCT
                    // triggers the immediate whole-consent update; any other value leaves the
                    // consent row as it is here.
                    PaymentInformationStatusEnum status = requestBody.getPaymentInformationStatus();
                    if (status.equals(PaymentInformationStatusEnum.RJCT)) {
                        // Update whole request status to rejected along with the new request body
                        updateConsentStatement.setString(1, requestJSON);
                        updateConsentStatement.setString(2, status.toString());
                        updateConsentStatement.setString(3, resourceID);
                        updateConsentStatement.executeUpdate();
                    }
                    //Before updating individual instructions, each instruction to be added to the revocation table
                    for (String instructionId : instructionIDs){
                        // Every history row written by this method carries DS02, whereas
                        // storeUserConsent records CUST for a rejection by the user.
                        StatusReasonInformationEnum reason = StatusReasonInformationEnum.DS02;

                        // Parameter order: client id, resource id, instruction id, reason. It
                        // matches addtoRevocationTable, which writes to the same table.
                        storeRevocationStatement.setString(1, clientID);
                        storeRevocationStatement.setString(2, resourceID);
                        storeRevocationStatement.setString(3, instructionId);
                        storeRevocationStatement.setString(4, reason.toString());
                        // One prepared statement is reused with fresh parameters for each id. For
                        // the list ["ALL"], a single row is written with instruction id "ALL",
                        // which getRevocationReason finds for a rejected consent.
                        storeRevocationStatement.execute();
                    }

                    // Only a list whose single entry is "ALL" takes this path. A list such as
                    // ["ALL", "X1"] treats "ALL" as an ordinary instruction id in the loop below,
                    // and getting the first element requires a non-empty list.
                    if ((instructionIDs.size() == 1) && ("ALL".equals(instructionIDs.get(0)))){
                        // The "ALL" case marks every stored instruction RJCT but does not itself
                        // re-check the consent status. The consent moves to RJCT only if the
                        // submitted status already did so above.
                        revokeAllInstructions(resourceID, connection);
                        //Individual Revocations
                    }else{
                        //Update Individual Revocation for each paymentID
                        for (String instructionId : instructionIDs){
                            // Each listed instruction is updated on this connection, so its change
                            // stays uncommitted until the commit at the end of the method.
                            revokeInstruction(resourceID, instructionId, connection);
                        }

                        //Check if all Payment Transactions were Revoked, in which case the Revocation status
                        //of the request is updated to RJCT
                        if (allInstructionsRejected(connection, resourceID)) {
                            // The check runs on this connection and so sees the updates made just
                            // above. For example, with instructions A and B where A was rejected
                            // earlier, revoking B leaves none unrejected, and the consent becomes
                            // RJCT with the new body.
                            updateConsentStatement.setString(1, requestJSON);
                            updateConsentStatement.setString(2, PaymentInformationStatusEnum.RJCT.toString());
                            updateConsentStatement.setString(3, resourceID);
                            updateConsentStatement.executeUpdate();
                        }
                    }

                    // The response echoes only the resource id and the successful report URL from
                    // the submitted body, which must therefore carry supplementary data.
                    PaymentRequestBodySupplementaryData supplementaryData = new PaymentRequestBodySupplementaryData();
                    supplementaryData.setSuccessfulReportUrl(
                            requestBody.getSupplementaryData().getSuccessfulReportUrl());

                   PaymentRequestBody paymentRequestBody = new PaymentRequestBody();
                    paymentRequestBody.setSupplementaryData(supplementaryData);
                    paymentRequestBody.setResourceId(resourceID);

                    responseBody.setRequestBody(paymentRequestBody);
                    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Payment consent request with request resource id: '%s' " +
                                "updated in the database.", resourceID));
                    }

                    // Commit connection
                    connection.commit();
                }
            } catch (SQLException exception) {
                // Rolls back the consent update, the history rows and the instruction updates
                // written so far before wrapping the SQL error.
                connection.rollback(savepoint);
                throw new ConsentMgtException(
                        "Error occurred while updating payments consent details.",
                        exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    exception);
        }

        return responseBody;
    }

    /**
     * Reports whether a consent row exists, using the same query as getPaymentRequestById. It
     * returns true on the first row, false when there is none, and applies no client-id check.
     */
    @Override
    public boolean isConsentExists(String consentID) throws ConsentMgtException {

        // StringUtils.isEmpty is true for both null and "", so either value raises a
        // ConsentMgtException before any connection is opened.
        if (StringUtils.isEmpty(consentID)) {
            throw new ConsentMgtException("Consent Id should be submitted in order to proceed.");
        }

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getInitialRequestById();
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

                preparedStatement.setString(1, consentID);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Consent retrieved successfully for the resource with id: '%s'",
                                    consentID));
                        }
                        // The method returns from inside the try-with-resources blocks, and the
                        // result set, statement and connection are still closed in reverse order.
                        return true;
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("SQL error occurred while checking the existence of the consent.",
                        e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        return false;
    }

    /**
     * Returns the CONSENT_STATUS text of the first row found for the id, or null when no row
     * matches. It does not check the client id.
     */
    @Override
    public String getConsentStatus(String consentID) throws ConsentMgtException {

        if (StringUtils.isEmpty(consentID)) {
            throw new ConsentMgtException("Consent Id should be submitted in order to proceed.");
        }

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            String sql = sqlStatements.getConsentStatusById();
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

                preparedStatement.setString(1, consentID);

                try (ResultSet rs = preparedStatement.executeQuery()) {
                    if (rs.next()) {
                        String status = rs.getString("CONSENT_STATUS");
                        return status;
                    }
                }
            } catch (SQLException e) {
                throw new ConsentMgtException("SQL error occurred while getting the status of the consent.",
                        e);
            }
        } catch (SQLException e) {
            throw new ConsentMgtException("Error occurred while closing the database connection", e);
        }
        // A null result means no consent row matched; an empty or null id has already thrown
        // instead.
        return null;
    }

    /**
     * Records the user's authorisation decision in one transaction. It confirms that the consent
     * exists, then inserts the user and debtor-account mapping, sets the consent status, and sets
     * the instruction statuses. For RJCT it also writes an "ALL" revocation row with reason CUST.
     * The response is built from the input values.
     */
    @Override
    public AdvancedPaymentConsent storeUserConsent(AdvancedPaymentConsent advancedPaymentConsent)
            throws ConsentMgtException {

        // The object and all four of its fields are required; any null stops the call before a
        // connection is opened.
        if (advancedPaymentConsent == null || advancedPaymentConsent.getUserId() == null
                || advancedPaymentConsent.getDebtorAccount() == null
                || advancedPaymentConsent.getPaymentRequestId() == null
                || advancedPaymentConsent.getStatus() == null) {
            throw new ConsentMgtException("User consent details should be submitted in order to proceed.");
        }
        AdvancedPaymentConsent storedAdvancedPaymentConsent = null;
        // The incoming status text is turned into PaymentInformationStatusEnum for the consent
        // row. How unknown text is handled depends on fromValue.
        PaymentInformationStatusEnum paymentStatus =
                        PaymentInformationStatusEnum.fromValue(advancedPaymentConsent.getStatus());
        TransactionStatusEnum instructionStatus;

        // Consent status ACCP maps to instruction status ACSP. Any other value, for example RJCT,
        // is looked up by the same text in TransactionStatusEnum.
        if(advancedPaymentConsent.getStatus().equals(PaymentInformationStatusEnum.ACCP.toString())){
            instructionStatus = TransactionStatusEnum.ACSP;
        }else{
            instructionStatus = TransactionStatusEnum.fromValue(advancedPaymentConsent.getStatus());
        }

        String requestResourceId = advancedPaymentConsent.getPaymentRequestId();
        String userId = advancedPaymentConsent.getUserId();
        String debtorAccount = advancedPaymentConsent.getDebtorAccount();

        // Four statements share one transaction: the mapping insert, the consent status update,
        // the instruction status update, and the status read that confirms the consent exists.
        String storeConsentsSql = sqlStatements.storePaymentConsentMapping();
        String storePaymentStatusSql = sqlStatements.updateConsentStatus();
        String storeInstructionStatusSql = sqlStatements.updateSpecificPaymentInstructionStatus();
        String getStatusSql = sqlStatements.getConsentStatusById();

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            // Auto-commit is off before the savepoint is set, so the savepoint and all the writes
            // below belong to the same transaction.
            connection.setAutoCommit(false);
            Savepoint savepoint = connection.setSavepoint();

            try (PreparedStatement storeConsentStmt = connection.prepareStatement(storeConsentsSql)) {
                try (PreparedStatement storeStatusStmt = connection.prepareStatement(storePaymentStatusSql)) {
                    try (PreparedStatement getStatusStmt = connection.prepareStatement(getStatusSql)) {
                        try (PreparedStatement updateInstructionStatusStmt = connection
                                .prepareStatement(storeInstructionStatusSql)) {

                            // Parameter order for the mapping insert: user id, resource id, debtor
                            // account.
                            storeConsentStmt.setString(1, userId);
                            storeConsentStmt.setString(2, requestResourceId);
                            storeConsentStmt.setString(3, debtorAccount);

                            // Parameter order for the consent status update: status text, resource
                            // id.
                            storeStatusStmt.setString(1, paymentStatus.toString());
                            storeStatusStmt.setString(2, advancedPaymentConsent.getPaymentRequestId());
                            // The revocation row is written at once, before the existence check,
                            // with the user id in the client-id position. If no consent row is
                            // found, the rollback at the else branch below removes it.
                            if (paymentStatus.toString().equals(PaymentInformationStatusEnum.RJCT.toString())){
                                addtoRevocationTable(connection, requestResourceId, userId,
                                        "ALL", StatusReasonInformationEnum.CUST.toString());
                            }
                            // Parameter order for the instruction update: new instruction status,
                            // resource id, and RJCT text as the third parameter.
                            updateInstructionStatusStmt.setString(1, instructionStatus.toString());
                            updateInstructionStatusStmt.setString(2, requestResourceId);
                            updateInstructionStatusStmt.setString(3, TransactionStatusEnum.RJCT.toString());

                            getStatusStmt.setString(1, advancedPaymentConsent.getPaymentRequestId());

                            try (ResultSet resultSetStoreUserConsent = getStatusStmt.executeQuery()) {
                                // The three writes run only after the consent row is confirmed, in
                                // this order: mapping insert, consent status, instruction
                                // statuses.
                                if (resultSetStoreUserConsent.next()) {

                                    storeConsentStmt.executeUpdate();
                                    storeStatusStmt.executeUpdate();
                                    updateInstructionStatusStmt.executeUpdate();

                                    if (log.isDebugEnabled()) {
                                        log.debug(String.format("Stored User_ID - '%s', Consent_ID - '%s'," +
                                                        " Debtor_account - '%s'for the query: '%s'",
                                                userId, requestResourceId, debtorAccount, storeConsentsSql));
                                        log.debug(String.format("Stored Status - '%s', for Consent_Id - '%s'" +
                                                        "for the query: '%s'", advancedPaymentConsent.getStatus(),
                                                advancedPaymentConsent.getPaymentRequestId(), storePaymentStatusSql));
                                        log.debug(String.format("Stored Status - '%s', for instructions with" +
                                                        " Consent_Id - '%s' for the query: '%s'",
                                                advancedPaymentConsent.getStatus(),
                                                advancedPaymentConsent.getPaymentRequestId(),
                                                storeInstructionStatusSql));
                                    }
                                } else {
                                    // Undoes anything written so far in this transaction,
                                    // including an RJCT revocation row, before reporting the
                                    // unknown id.
                                    connection.rollback(savepoint);
                                    throw new ConsentMgtException("No record found for the given payment ID: " +
                                            requestResourceId);
                                }
                            } catch (SQLException exception) {
                                // A failure in the status read or in any of the three writes rolls
                                // back the whole transaction before wrapping the error.
                                connection.rollback(savepoint);
                                throw new ConsentMgtException(
                                        "Error occurred while executing transaction to update user consent details." +
                                                " Rollback attempted.",
                                        exception);
                            }

                            // Commit connection
                            connection.commit();

                            // The response is assembled from the input values and the mapped
                            // consent status, not re-read from the database. Every normal return
                            // passes through this line, so the returned value is non-null.
                            storedAdvancedPaymentConsent = PaymentsUtil.getAdvancedConsentResponse(userId,
                                    requestResourceId, debtorAccount, paymentStatus.toString());
                        }
                    }
                }
            } catch (SQLException exception) {
                // Catches failures in preparing any of the four statements, or in the commit, and
                // rolls back before wrapping the error.
                connection.rollback(savepoint);
                throw new ConsentMgtException("Error occurred while insert payments consent initiation details." +
                        " Rollback attempted.", exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    exception);
        }
        return storedAdvancedPaymentConsent;
    }

    /**
     * Returns true when the duplicate query finds any row for this X-Request-ID within the
     * configured window, which the error text describes in minutes. A non-numeric window makes
     * Integer.parseInt throw NumberFormatException, which is not wrapped.
     */
    private boolean isXRequestIdDuplicate(String xRequestId, String timeInterval) throws ConsentMgtException{
        String getDuplicateXRequestIds = sqlStatements.getDuplicateXRequestIds();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement getStatement = connection.prepareStatement(getDuplicateXRequestIds)) {

                getStatement.setString(1, xRequestId);
                getStatement.setInt(2, Integer.parseInt(timeInterval));

                try (ResultSet resultSet = getStatement.executeQuery()) {

                    // The presence of any single row counts as a duplicate; the row's contents are
                    // not read.
                    if (resultSet.next()) {

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("The X-Request-ID: '%s' " +
                                    "is duplicate.", xRequestId));
                        }
                        return true;
                    }
                } catch (SQLException exception) {
                    throw new ConsentMgtException(
                            "Error occurred while closing result set in payments consent X-Request-ID " +
                                    "retrieval for X-Request-ID: " + xRequestId, exception);
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while retrieving X-Request-IDs of the last " +
                                timeInterval + " minutes.",
                        exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    exception);
        }
        return false;
    }

    /**
     * Runs on the caller's connection, so its query can see instructions inserted earlier in the
     * same uncommitted transaction. What counts as a duplicate is decided by how the query uses
     * the end-to-end id and the resource id bound below.
     */
    private boolean isEndToEndIdDuplicate (Connection connection, String endToEndId, String requestResourceId) throws ConsentMgtException{
        String getDuplicateEndToEndIds = sqlStatements.getDuplicateEndToEndIds();
        try (PreparedStatement getStatement = connection.prepareStatement(getDuplicateEndToEndIds)) {

            getStatement.setString(1, endToEndId);
            getStatement.setString(2, requestResourceId);

            try (ResultSet resultSet = getStatement.executeQuery()) {

                if (resultSet.next()) {

                    if (log.isDebugEnabled()) {
                        log.debug(String.format("The EndToEndID: '%s' is duplicate.", endToEndId));
                    }
                    return true;
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while closing result set in payments consent EndToEndID " +
                                "retrieval for EndToEndID: " + endToEndId, exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException(
                    "Error occurred while retrieving EndToEndID.",
                    exception);
        }
        return false;
    }
    
    /**
     * Returns true when the client-match query finds a row for this payment id and client id, and
     * false otherwise. It uses a connection of its own, separate from the caller's.
     */
    private boolean isClientIDIdentical(String paymentID, String clientID) throws ConsentMgtException{
        String getClientID = sqlStatements.getMatchingClientID();
        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement getStatement = connection.prepareStatement(getClientID)) {

                getStatement.setString(1, paymentID);
                getStatement.setString(2, clientID);

                try (ResultSet resultSet = getStatement.executeQuery()) {

                    if (resultSet.next()) {

                        if (log.isDebugEnabled()) {
                            log.debug(String.format("The CLIENT-ID header: '%s' " +
                                    "is identical to that of stored.", clientID));
                        }
                        return true;
                    }
                }catch (SQLException exception) {
                    throw new ConsentMgtException(
                            "Error occurred while closing result set in payments consent clientID " +
                                    "retrieval for clientID: " + clientID, exception);
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while retrieving clientID of the PAYMENT-ID " +
                                paymentID + ".",
                        exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    exception);
        }
        return false;
    }

    /**
     * Shared by getPaymentRequestById and revokeConsentRequest, so both report a client mismatch
     * with identical wording and error status.
     */
    private PaymentSetupResponse getClientMismatchErrorResponse(){
        PaymentSetupResponse responseBody = new PaymentSetupResponse();
        responseBody.setErrorStatus(true);
        responseBody.setErrorMessage("Requested consent not found for this clientId");
        if (log.isDebugEnabled()) {
            log.debug("Requested consent not found for this clientId");
        }
        return responseBody;
    }

    /**
     * Builds one map per instruction row, with the keys id, instructionBody, status and reason;
     * PaymentsUtil consumes them under these exact names. It returns an empty list when the
     * consent has no instructions, and the query runs on the caller's connection.
     */
    private ArrayList<HashMap> getInstructionsByPaymentId(String requestResourceId, Connection connection)
            throws ConsentMgtException {
        String getInstructionsSql = sqlStatements.getPaymentInstructionsById();
        ArrayList<HashMap> instructions = new ArrayList<>();

        try (PreparedStatement getStatement = connection.prepareStatement(getInstructionsSql)) {

            getStatement.setString(1, requestResourceId);


            try (ResultSet resultSet = getStatement.executeQuery()) {

                while (resultSet.next()) {
                    String instructionID = resultSet.getString("INSTRUCTION_END_TO_END_ID");
                    String status = resultSet.getString("INSTRUCTION_STATUS");
                    String reason = null;

                     // INSTRUCTION_STATUS must be non-null. Each rejected instruction triggers one
                     // extra lookup on a fresh connection: for three instructions with two
                     // rejected, two more connections are opened while this result set is still
                     // being read.
                     if (status.equals(TransactionStatusEnum.RJCT.toString())){
                        reason = getRevocationReason(requestResourceId, instructionID);
                    }
                    String instructionBody = resultSet.getString("INSTRUCTION_BODY");

                    HashMap<String, String> instruction = new HashMap<>();

                    instruction.put("id",instructionID);
                    instruction.put("instructionBody",instructionBody);
                    instruction.put("status", status);
                    // For instructions that are not rejected, reason is stored as null; HashMap
                    // accepts null values, so the key is still present.
                    instruction.put("reason",reason);

                    instructions.add(instruction);
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while closing result set in payment instructions " +
                                "details retrieval for payment ID: " + requestResourceId, exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException(
                    "Error occurred while retrieving payment instructions details for payment ID: "
                            + requestResourceId, exception);
        }
        return instructions;
    }

    /**
     * Returns the REASON column of the first revocation row matching the resource and instruction
     * ids, or null when there is none. The instruction id "ALL" selects the whole-consent entry,
     * and the lookup uses a connection of its own.
     */
    private String getRevocationReason(String requestResourceId, String instructionId) throws ConsentMgtException {
        String getRevocationSql = sqlStatements.getPaymentRevocationById();
        String reason = null;

        try (Connection connection = JDBCPersistenceManager.getInstance().getDBConnection()) {
            try (PreparedStatement getStatement = connection.prepareStatement(getRevocationSql)) {

                getStatement.setString(1, requestResourceId);
                getStatement.setString(2, instructionId);


                try (ResultSet resultSet = getStatement.executeQuery()) {

                    if (resultSet.next()) {
                        reason = resultSet.getString("REASON");
                    }
                } catch (SQLException exception) {
                    throw new ConsentMgtException(
                            "Error occurred while closing result set in payment instructions " +
                                    "revocation details retrieval for payment ID: " + requestResourceId +
                                    " instruction ID: " + instructionId, exception);
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while retrieving payment instruction revocation details for payment ID: "
                                + requestResourceId + " instruction ID: " + instructionId, exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException("Error occurred while closing the consent database connection",
                    exception);
        }
        return reason;
    }

    /**
     * Sets one instruction's status to the RJCT text on the caller's connection, so the change
     * commits or rolls back with the caller. The result of execute is not checked, so an id that
     * matches no row raises no error.
     */
    private void revokeInstruction(String requestResourceId, String instructionID, Connection connection)
            throws ConsentMgtException{
        String updateInstructionSql = sqlStatements.updatePaymentInstructionStatus();

        try (PreparedStatement updateInstructionStatement = connection.prepareStatement(updateInstructionSql)) {
            updateInstructionStatement.setString(1, PaymentInformationStatusEnum.RJCT.toString());
            updateInstructionStatement.setString(2, requestResourceId);
            updateInstructionStatement.setString(3, instructionID);
            updateInstructionStatement.execute();
        } catch (SQLException exception) {
            throw new ConsentMgtException(
                    "Error occurred while updating payments instruction.", exception);
        }
    }

    /**
     * Collects every instruction id first and closes the query's result set, then issues one
     * revokeInstruction update per id on the same connection. For a consent with instructions A, B
     * and C, this runs three single-row updates.
     */
    private void revokeAllInstructions(String requestResourceId, Connection connection)
            throws ConsentMgtException{
        String getInstructionsSql = sqlStatements.getPaymentInstructionsById();
        ArrayList<String> instructionsID = new ArrayList<>();
        try (PreparedStatement getStatement = connection.prepareStatement(getInstructionsSql)) {

            getStatement.setString(1, requestResourceId);

            try (ResultSet resultSet = getStatement.executeQuery()) {

                while (resultSet.next()) {
                    String instructionID = resultSet.getString("INSTRUCTION_END_TO_END_ID");
                    instructionsID.add(instructionID);
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Retrieved payment instruction details with payment ID: '%s' , "
                            + "by the query: '%s'", requestResourceId, getInstructionsSql));
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while closing result set in payment instructions " +
                                "details retrieval for payment ID: " + requestResourceId, exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException(
                    "Error occurred while retrieving payment instructions details for payment ID: "
                            + requestResourceId, exception);
        }

        // The updates run after the result set and its statement have been closed, so no update is
        // issued while the query cursor is open.
        for (String instructionID : instructionsID){
            revokeInstruction(requestResourceId,instructionID,connection);
        }
    }

    /**
     * Returns false as soon as the query returns any row, with the RJCT text bound as its second
     * parameter; otherwise it returns true. A consent with no instruction rows at all therefore
     * counts as all rejected.
     */
    private boolean allInstructionsRejected(Connection connection, String requestResourceId)
            throws ConsentMgtException{
        String getInstructionsSql = sqlStatements.getUnrejectedInstructions();

        try (PreparedStatement getStatement = connection.prepareStatement(getInstructionsSql)) {

            getStatement.setString(1, requestResourceId);
            // The RJCT text is the status that the unrejected-instructions query compares against;
            // revokeInstruction writes the same text.
            getStatement.setString(2, TransactionStatusEnum.RJCT.toString());

            try (ResultSet resultSet = getStatement.executeQuery()) {

                if (resultSet.next()) {
                    return false;
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Retrieved non rejected payment instruction details with " +
                                    "payment ID: '%s' , by the query: '%s'",
                            requestResourceId, getInstructionsSql));
                }
            } catch (SQLException exception) {
                throw new ConsentMgtException(
                        "Error occurred while closing result set in payment instructions details " +
                                "retrieval for payment ID: " + requestResourceId, exception);
            }
        } catch (SQLException exception) {
            throw new ConsentMgtException(
                    "Error occurred while retrieving payment instructions details for payment ID: "
                            + requestResourceId, exception);
        }

        return true;
    }

    /**
     * Writes one revocation-history row on the caller's connection, with the same parameter order
     * as the revoke loop: client id, resource id, instruction id, reason. Because it runs in the
     * caller's transaction, a rollback there also removes this row.
     */
    private void addtoRevocationTable(Connection connection, String requestResourceId, String clientID,
                                      String instructionId, String reason) throws ConsentMgtException{

        String revocationsSql = sqlStatements.storePaymentConsentRevocationHistory();

        try (PreparedStatement storeRevocationStatement = connection.prepareStatement(revocationsSql)) {

            storeRevocationStatement.setString(1, clientID);
            storeRevocationStatement.setString(2, requestResourceId);
            storeRevocationStatement.setString(3, instructionId);
            storeRevocationStatement.setString(4, reason);
            storeRevocationStatement.executeUpdate();

        } catch (SQLException exception) {
            throw new ConsentMgtException(
                    "Error occurred while revoking consent for payment ID: " + requestResourceId,
                    exception);
        }

    }

}
