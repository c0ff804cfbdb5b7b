package de.dalnenor.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Wraps the DatabaseMetaData of a pooled connection, which it holds until close; any
 * SQLException discards that connection from the pool before it is rethrown.
 */
public class JdbcDatabaseMetaData {

    private static final String vcid = "$Id$";

    private JdbcConnection connection = null;

    private DatabaseMetaData metaData = null;

    protected JdbcDatabaseMetaData(JdbcConnection connection, DatabaseMetaData metaData) {
        super();
        // The connection is taken by lock(), and close or finalize hands it back.
        this.connection = connection.lock();
        this.metaData = metaData;
    }

    public JdbcResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws JdbcException {
        try {
            // The result set shares this connection without holding it, so read it before close
            // hands the connection back.
            return new JdbcResultSet(connection, metaData.getTables(catalog, schemaPattern, tableNamePattern, types));
        } catch(SQLException e) {
            connection.destroyConnection();
            throw new JdbcException(e);
        }
    }

    /**
     * Clearing the connection field after release stops finalize from releasing it a second time.
     */
    public void close() {
        if(connection != null) connection.release();
        connection = null;
    }

    /**
     * Gives the connection back if the meta data was never closed.
     */
    protected void finalize() throws Throwable {
        // Finalize runs on a collector thread at no fixed time, if ever, so the connection may
        // stay out of the pool long after last use.
        if(connection != null) {
            connection.release();
        }
    }

}
