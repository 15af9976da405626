/*
 * Stand-in for the host's database utilities: the failure of a JdbcTemplate transaction.
 */
package org.wso2.carbon.database.utils.jdbc.exceptions;

/**
 * Thrown when the work of a transaction fails; the transaction has been rolled back.
 */
public class TransactionException extends Exception {

    /**
     * @param message what failed
     * @param cause   the failure of the work or of the commit
     */
    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
