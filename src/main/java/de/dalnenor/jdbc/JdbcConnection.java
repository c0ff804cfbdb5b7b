/*
 * Holds one java.sql.Connection for its pool and builds the statement, prepared statement and meta
 * data wrappers around it, passing itself to each so they can later give it back or discard it.
 * Each factory method turns an SQLException into a JdbcException only after destroyConnection has
 * told the pool to drop the connection and closed it. A connection that raised no error goes back
 * through release.
 */
package de.dalnenor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wraps a pooled Connection; any SQLException discards it from the pool before it is rethrown.
 */
public class JdbcConnection {

    private static final String vcid = "$Id$";

    private JdbcConnectionPool pool = null;

    private Connection connection = null;

    /**
     * Protected, so only code in this package or a subclass can build one; every method
     * dereferences pool and connection, so neither may be null.
     */
    protected JdbcConnection(JdbcConnectionPool pool, Connection connection) {
        super();
        this.pool = pool;
        this.connection = connection;
    }

    public JdbcStatement createStatement() throws JdbcException {
        try {
            return new JdbcStatement(this, connection.createStatement());
        } catch(SQLException e) {
            destroyConnection();
            throw new JdbcException(e);
        }
    }

    public JdbcPreparedStatement prepareStatement(String sql) throws JdbcException {
        try {
            return new JdbcPreparedStatement(this, connection.prepareStatement(sql));
        } catch(SQLException e) {
            destroyConnection();
            throw new JdbcException(e);
        }
    }

    public JdbcDatabaseMetaData getMetaData() throws JdbcException {
        try {
            return new JdbcDatabaseMetaData(this, connection.getMetaData());
        } catch(SQLException e) {
            destroyConnection();
            throw new JdbcException(e);
        }
    }

    /**
     * The pool has already marked this connection busy; the holder gives it back by release.
     */
    protected JdbcConnection lock() {
        return this;
    }

    /**
     * The pool gets back the wrapper, not the raw Connection, so it must hand out and take back
     * the same JdbcConnection objects.
     */
    protected void release() {
        pool.releaseConnection(this);
    }

    /**
     * The pool is told first, then the raw connection is closed; an error on close is swallowed so
     * that the SQLException the caller is handling stays the one that gets reported.
     */
    protected void destroyConnection() {
        pool.destroyConnection(this);
        try {
            connection.close();
        } catch(SQLException e) {
        }
    }

}
