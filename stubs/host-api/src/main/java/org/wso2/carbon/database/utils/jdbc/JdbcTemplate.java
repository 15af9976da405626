/*
 * Stand-in for the host's database utilities: runs SQL over a DataSource with plain JDBC, each
 * piece of work inside one transaction.
 */
package org.wso2.carbon.database.utils.jdbc;

import org.wso2.carbon.database.utils.jdbc.exceptions.TransactionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Runs statements on one connection of a DataSource. The execute methods work on the connection
 * of the transaction opened by {@link #withTransaction}, so they are called from inside it.
 */
public class JdbcTemplate {

    private final DataSource dataSource;
    private Connection connection;

    /**
     * @param dataSource where connections come from
     */
    public JdbcTemplate(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Takes a connection with auto commit off, runs the work with this template, commits and
     * closes. A failure rolls the work back and is thrown as TransactionException.
     *
     * @param transaction the work
     * @param <R>         what the work returns
     * @return what the work returned
     * @throws TransactionException when the work, the commit or the connection fails
     */
    public <R> R withTransaction(Transaction<R> transaction) throws TransactionException {
        try (Connection con = dataSource.getConnection()) {
            con.setAutoCommit(false);
            connection = con;
            try {
                R result = transaction.apply(this);
                con.commit();
                return result;
            } catch (Exception e) {
                con.rollback();
                throw new TransactionException("Transaction failed and was rolled back", e);
            } finally {
                connection = null;
            }
        } catch (SQLException e) {
            throw new TransactionException("Could not use a database connection", e);
        }
    }

    /**
     * Runs a query and maps each row.
     *
     * @param query  SQL with parameters
     * @param mapper maps one row
     * @param filter sets the parameters
     * @param <T>    row type
     * @return the mapped rows, in order
     * @throws SQLException on a database error
     */
    public <T> List<T> executeQuery(String query, RowMapper<T> mapper, QueryFilter filter) throws SQLException {
        List<T> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            filter.filter(ps);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.mapRow(rs, rows.size()));
                }
            }
        }
        return rows;
    }

    /**
     * Runs a batch: the filter sets the parameters of every row and adds each to the batch.
     *
     * @param query  SQL with parameters
     * @param filter sets and adds the rows
     * @param bean   the object the rows come from
     * @return the update count of each row
     * @throws SQLException on a database error
     */
    public int[] executeBatchInsert(String query, QueryFilter filter, Object bean) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            filter.filter(ps);
            return ps.executeBatch();
        }
    }

    /**
     * Runs one update.
     *
     * @param query  SQL with parameters
     * @param filter sets the parameters
     * @return the update count
     * @throws SQLException on a database error
     */
    public int executeUpdate(String query, QueryFilter filter) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            filter.filter(ps);
            return ps.executeUpdate();
        }
    }

    /**
     * Work done inside a transaction.
     *
     * @param <R> what the work returns
     */
    public interface Transaction<R> {

        /**
         * @param template the template bound to the transaction's connection
         * @return the work's result
         * @throws SQLException on a database error
         */
        R apply(JdbcTemplate template) throws SQLException;
    }

    /**
     * Maps one row of a result set.
     *
     * @param <T> row type
     */
    public interface RowMapper<T> {

        /**
         * @param resultSet positioned on the row
         * @param rowNumber zero-based row number
         * @return the mapped row
         * @throws SQLException on a read error
         */
        T mapRow(ResultSet resultSet, int rowNumber) throws SQLException;
    }

    /**
     * Sets the parameters of a prepared statement.
     */
    public interface QueryFilter {

        /**
         * @param preparedStatement the statement to fill
         * @throws SQLException on a parameter error
         */
        void filter(PreparedStatement preparedStatement) throws SQLException;
    }
}
