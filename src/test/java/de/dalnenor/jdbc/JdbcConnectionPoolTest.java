/*
 * Tests the pool and its statement, result set and meta data wrappers against in-memory H2
 * databases. The H2 driver is registered once per class. Before each test a new pool opens a
 * fresh, separately named database and creates the person table, so no test sees another's rows.
 * session reads H2's SESSION_ID() to tell connections apart: the same id means the same physical
 * connection came back, and a different id means another one.
 */
package de.dalnenor.jdbc;

import static org.junit.Assert.*;

import de.dalnenor.xmlconfig.Configuration;

import java.sql.DriverManager;
import java.util.Collections;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcConnectionPoolTest {

    private static int databases = 0;

    private JdbcConnectionPool pool;

    /**
     * Builds the one-element driver list that registerJdbcDriver takes, with the class name under
     * the JdbcUtil.JDBC_DRIVER attribute.
     */
    private static Vector driverConfig(String className) {
        Configuration driver = new Configuration("driver");
        driver.addAttribute(JdbcUtil.JDBC_DRIVER, className);
        Vector drivers = new Vector();
        drivers.add(driver);
        return drivers;
    }

    /**
     * The result set is left open; under JDBC it closes along with its statement.
     */
    private static long session(JdbcStatement statement) throws JdbcException {
        JdbcResultSet rs = statement.executeQuery("SELECT SESSION_ID() AS id");
        rs.next();
        return rs.getLong("id");
    }

    @BeforeClass
    public static void registerDriver() throws Exception {
        JdbcUtil.registerJdbcDriver(driverConfig("org.h2.Driver"));
    }

    @Before
    public void openPool() throws Exception {
        databases++;
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive while no connection is open, so
        // the table created here survives between statements.
        pool = new JdbcConnectionPool("jdbc:h2:mem:pool" + databases + ";DB_CLOSE_DELAY=-1", "sa", "", 1);
        JdbcStatement statement = pool.createStatement();
        statement.executeUpdate("CREATE TABLE person (name VARCHAR(20), age BIGINT)");
        statement.close();
    }

    @Test
    public void registerJdbcDriverRegistersTheNamedClass() throws Exception {
        // Registering the same class again adds one more entry to DriverManager, so the count
        // rises by exactly one; a class name that cannot be loaded ends in ClassNotFoundException.
        int before = Collections.list(DriverManager.getDrivers()).size();
        JdbcUtil.registerJdbcDriver(driverConfig("org.h2.Driver"));
        assertEquals(before + 1, Collections.list(DriverManager.getDrivers()).size());
        try {
            JdbcUtil.registerJdbcDriver(driverConfig("org.example.NoDriver"));
            fail("unknown driver class registered");
        } catch(ClassNotFoundException e) {
        }
    }

    @Test
    public void plainStatementWritesAndQueries() throws Exception {
        JdbcStatement statement = pool.createStatement();
        // executeUpdate passes the driver's row count through unchanged: 1 for a single insert.
        assertEquals(1, statement.executeUpdate("INSERT INTO person VALUES ('ann', 41)"));
        JdbcResultSet rs = statement.executeQuery("SELECT COUNT(*) AS n FROM person");
        assertTrue(rs.next());
        assertEquals(1, rs.getLong("n"));
        statement.close();
    }

    @Test
    public void preparedStatementReadsRowsByParameter() throws Exception {
        JdbcPreparedStatement insert = pool.prepareStatement("INSERT INTO person VALUES (?, ?)");
        insert.setString(1, "ann");
        insert.setLong(2, 41);
        insert.executeUpdate();
        // Both rows go through the same prepared statement, with the parameters set again before
        // the second run.
        insert.setString(1, "bob");
        insert.setLong(2, 37);
        insert.executeUpdate();
        insert.close();
        JdbcPreparedStatement query = pool.prepareStatement("SELECT name, age FROM person WHERE name = ?");
        query.setString(1, "bob");
        JdbcResultSet rs = query.executeQuery();
        assertTrue(rs.next());
        assertEquals("bob", rs.getString("name"));
        assertEquals(37, rs.getLong("age"));
        assertFalse(rs.next());
        rs.close();
        query.close();
    }

    @Test
    public void metaDataListsTheTable() throws Exception {
        JdbcDatabaseMetaData metaData = pool.getMetaData();
        // H2 stores the unquoted name person as PERSON, so the pattern must be in upper case to
        // match.
        JdbcResultSet rs = metaData.getTables(null, null, "PERSON", null);
        assertTrue(rs.next());
        assertEquals("PERSON", rs.getString("TABLE_NAME"));
        metaData.close();
    }

    @Test
    public void closedConnectionIsHandedOutAgainAndPoolGrowsOnDemand() throws Exception {
        JdbcStatement first = pool.createStatement();
        long firstSession = session(first);
        // first is still open, so second must get a different session even though the pool was
        // built with 1.
        JdbcStatement second = pool.createStatement();
        assertNotEquals(firstSession, session(second));
        first.close();
        // After first is closed, third gets first's session back, which shows that a released
        // connection is handed out again.
        JdbcStatement third = pool.createStatement();
        assertEquals(firstSession, session(third));
        second.close();
        third.close();
    }

    @Test
    public void failedSqlDropsItsConnection() throws Exception {
        JdbcStatement failing = pool.createStatement();
        long dropped = session(failing);
        try {
            // The DELETE fails and the statement destroys its connection. The close below may then
            // throw as well, and that is ignored.
            failing.executeUpdate("DELETE FROM missing");
            fail("SQL on a missing table succeeded");
        } catch(JdbcException e) {
        }
        try {
            failing.close();
        } catch(JdbcException e) {
        }
        JdbcStatement next = pool.createStatement();
        assertNotEquals(dropped, session(next));
        // A new session proves the failed connection was not reused; the result of 0 shows the new
        // connection works, and openPool left the table empty.
        assertEquals(0, next.executeUpdate("DELETE FROM person"));
        next.close();
    }

}
