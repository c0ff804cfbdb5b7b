/*
 * Runs plain SQL text on the pooled connection it took through lock, and returns query results as
 * JdbcResultSet objects that share that connection. close releases the connection and clears the
 * field, so the finalize fallback releases nothing for a statement that was already closed.
 */
package de.dalnenor.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Wraps a Statement; any SQLException discards its connection from the pool before it is
 * rethrown.
 */
public class JdbcStatement {

    private static final String vcid = "$Id$";

    private JdbcConnection connection = null;

    private Statement statement = null;

    protected JdbcStatement(JdbcConnection connection, Statement statement) {
        super();
        // lock returns the same object; keeping it here is what later lets close or finalize give
        // it back.
        this.connection = connection.lock();
        this.statement = statement;
    }

    public JdbcResultSet executeQuery(String sql) throws JdbcException {
        try {
            return new JdbcResultSet(connection, statement.executeQuery(sql));
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public int executeUpdate(String sql) throws JdbcException {
        try {
            return statement.executeUpdate(sql);
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    public void close() throws JdbcException {
        try {
            statement.close();
            // The null check and the clearing after it make a second close release nothing more.
            if(connection != null) connection.release();
            connection = null;
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    protected void finalize() throws Throwable {
        if(connection != null) {
            connection.release();
        }
    }

}
