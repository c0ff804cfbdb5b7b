/*
 * Wraps a JDBC PreparedStatement together with the pooled connection it came from, locking that
 * connection on creation. Any SQLException from a wrapped call tells the connection to destroy
 * itself and is then rethrown as JdbcException. close closes the statement and releases the
 * connection. finalize releases the connection if close never cleared it.
 */
package de.dalnenor.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JdbcPreparedStatement {

    private static final String vcid = "$Id: JdbcPreparedStatement.java,v 1.6 2003/01/01 21:03:49 devuser Exp $";

    private JdbcConnection connection = null;

    private PreparedStatement statement = null;

    private JdbcPreparedStatement() {
        super();
    }

    protected JdbcPreparedStatement(JdbcConnection connection, PreparedStatement statement) {
        super();
        // The value returned by lock is the one this statement keeps and later releases or
        // destroys.
        this.connection = connection.lock();
        this.statement = statement;
    }

    public JdbcResultSet executeQuery() throws JdbcException {
        try {
            // The result set is given the same connection wrapper as this statement.
            return new JdbcResultSet(connection, statement.executeQuery());
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public int executeUpdate() throws JdbcException {
        try {
            return statement.executeUpdate();
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public void clearBatch() throws JdbcException {
       try {
            statement.clearBatch();
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public void clearWarnings() throws JdbcException {
       try {
            statement.clearWarnings();
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public void close() throws JdbcException {
       try {
            statement.close();
            if(connection != null) connection.release();
            // Clearing the field makes finalize skip a second release.
            connection = null;
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public void setString(int parameterIndex, String x) throws JdbcException {
       try {
            statement.setString(parameterIndex, x);
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public void setLong(int parameterIndex, long x) throws JdbcException {
       try {
            statement.setLong(parameterIndex, x);
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    /**
     * Releases the connection of a statement that is garbage-collected without a successful close.
     */
    protected void finalize() throws Throwable {
        if(connection != null) {
            connection.release();
        }
    }

}
