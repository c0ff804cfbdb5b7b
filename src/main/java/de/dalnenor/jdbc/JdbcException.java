package de.dalnenor.jdbc;

import java.sql.SQLException;

/**
 * Checked exception wrapping the SQLException that a pooled connection raised.
 */
public class JdbcException extends Exception {

    private static final String vcid = "$Id$";

    public JdbcException(SQLException e) {
        // Keeps the SQLException as cause and copies its message.
        super(e.getMessage(), e);
    }

}
