/*
 * Pools JDBC connections for one URL and account, taking one out of the pool each time a
 * statement, prepared statement or metadata object is created. Connections move between a free
 * list and a busy list, and every move happens while holding the busy list's lock. When no free
 * connection exists, a new one is opened; no upper bound on the count is applied.
 * releaseConnection returns a busy connection to the free list, while destroyConnection only drops
 * it from the busy list.
 */
package de.dalnenor.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JdbcConnectionPool {

    private static final String vcid = "$Id: JdbcConnectionPool.java,v 1.9 2003/04/02 09:25:08 devuser Exp $";

    private String url = null;
    private String user = null;
    private String password = null;

    private Vector freeConnections = new Vector();
    private Vector busyConnections = new Vector();

    private Logger logger = Logger.getLogger(getClass());

    private JdbcConnectionPool() {
        super();
    }

    public JdbcConnectionPool(String url, String user, String password) {
        super();
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Opens up to the given number of free connections in advance. The first SQLException stops
     * the loop, is only logged, and keeps the connections already opened, so the pool may start
     * with fewer.
     */
    public JdbcConnectionPool(String url, String user, String password, int connections) {
        this(url, user, password);
        logger.info("Creating " + connections + " new connections to DB <" + url + ">.");
        if(connections > 0) {
            try {
                for (int i = 0; i < connections; i++) {
                    freeConnections.add(new JdbcConnection(this, DriverManager.getConnection(url, user, password)));
                }
            } catch(SQLException e) {
                logger.error("Caught SQLException while creating connections", e);
            }
            logger.info(freeConnections.size() + " new connection to DB <" + url + "> created.");
        }
    }

    public JdbcStatement createStatement() throws JdbcException {
        // The connection is moved to the busy list before the statement is created from it.
        return getLockedConnection().createStatement();
    }

    public JdbcPreparedStatement prepareStatement(String sql) throws JdbcException {
        return getLockedConnection().prepareStatement(sql);
    }

    public JdbcDatabaseMetaData getMetaData() throws JdbcException {
        return getLockedConnection().getMetaData();
    }

    // takes a free connection or opens a new one and marks it busy
    private JdbcConnection getLockedConnection() throws JdbcException {
        JdbcConnection result = null;
        synchronized(busyConnections) {
            if(freeConnections.isEmpty()) {
                try {
                    result = new JdbcConnection(this, DriverManager.getConnection(url, user, password));
                    logger.info("New connection to DB <" + url + "> created, having " + (busyConnections.size() + 1));
                } catch(SQLException e) {
                    throw new JdbcException(e);
                }
            } else {
                // Takes the oldest free connection, because releases are appended at the end of
                // the free list.
                result = (JdbcConnection) freeConnections.firstElement();
                freeConnections.remove(result);
            }
            busyConnections.add(result);
        }
        return result;
    }

    /**
     * A connection not found in the busy list is ignored, so releasing it a second time adds no
     * duplicate free entry.
     */
    protected void releaseConnection(JdbcConnection connection) {
        synchronized(busyConnections) {
            if(busyConnections.contains(connection)) {
                busyConnections.remove(connection);
                freeConnections.add(connection);
            }
        }
    }

    /**
     * Drops the connection from the pool's bookkeeping without returning it to the free list, so
     * the pool never hands it out again. Closing it is not done here.
     */
    protected void destroyConnection(JdbcConnection connection) {
        synchronized(busyConnections) {
            if(busyConnections.contains(connection)) busyConnections.remove(connection);
        }
    }

}
