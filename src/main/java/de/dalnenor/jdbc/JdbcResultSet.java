/*
 * Forwards cursor moves and reads of columns by name to a ResultSet that came from a statement,
 * prepared statement or meta data wrapper, and shares that owner's JdbcConnection. It only keeps
 * that connection in order to discard it on error, and it never releases it.
 */
package de.dalnenor.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wraps a ResultSet; any SQLException discards its connection from the pool before it is
 * rethrown. The connection is given back by the statement, not here.
 */
public class JdbcResultSet {

    private static final String vcid = "$Id$";

    private JdbcConnection connection = null;

    private ResultSet resultSet = null;

    /**
     * Unlike the statement and meta data wrappers, it does not call lock here, since the
     * connection already belongs to the object that produced this result.
     */
    protected JdbcResultSet(JdbcConnection connection, ResultSet resultSet) {
        super();
        this.connection = connection;
        this.resultSet = resultSet;
    }

    public boolean next() throws JdbcException {
        try {
            return resultSet.next();
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public String getString(String columnName) throws JdbcException {
        try {
            return resultSet.getString(columnName);
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    /**
     * As JDBC defines getLong, an SQL NULL reads as 0, so 0 alone cannot tell a NULL apart from a
     * real zero.
     */
    public long getLong(String columnName) throws JdbcException {
        try {
            return resultSet.getLong(columnName);
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    /**
     * Closes only the cursor; the connection stays with its statement, which must still be closed.
     */
    public void close() throws JdbcException {
        try {
            resultSet.close();
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

}
