/*
 * Walks one end-to-end path through the library. It loads and prints the configuration, opens a
 * JDBC pool and creates the person table, then reads every inetOrgPerson entry over LDAP into
 * LdapGenericObject instances. It stores uid, cn and the number of mail values per person, queries
 * one row back, lists the tables through the meta data and caches the people by relative name.
 * Last, it writes through the master context and reads the change through an ordinary one. The
 * people Vector carries data from the LDAP step to the insert and cache steps, so the search must
 * run first.
 */
package de.dalnenor.example;

import de.dalnenor.cache.GenericTimeoutCache;
import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcDatabaseMetaData;
import de.dalnenor.jdbc.JdbcPreparedStatement;
import de.dalnenor.jdbc.JdbcResultSet;
import de.dalnenor.jdbc.JdbcStatement;
import de.dalnenor.jdbc.JdbcUtil;
import de.dalnenor.ldap.LdapConnectionManager;
import de.dalnenor.ldap.LdapGenericObject;
import de.dalnenor.xmlconfig.Configuration;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Runs the jobs of the library together from the configuration file named by the first argument,
 * against H2 in memory and the LDAP server that the README starts.
 */
public class BackendExample {

    private static final String vcid = "$Id$";

    public static void main(String[] args) throws Exception {
        Configuration config = Configuration.load(args[0]);
        config.printConfig();

        Configuration jdbc = config.getSubConfiguration("jdbc");
        JdbcUtil.registerJdbcDriver(jdbc.getSubConfigurations("driver"));
        // Drivers are registered just before, so that DriverManager can resolve the configured URL
        // when the pool connects.
        JdbcConnectionPool pool = new JdbcConnectionPool(jdbc.getAttribute("url"), jdbc.getAttribute("user"),
                jdbc.getAttribute("password"), jdbc.getIntAttribute("connections"));
        JdbcStatement statement = pool.createStatement();
        statement.executeUpdate("CREATE TABLE person (uid VARCHAR(40), cn VARCHAR(80), mails BIGINT)");
        // Closing gives the connection back to the pool before the LDAP work starts.
        statement.close();

        Configuration ldap = config.getSubConfiguration("ldap");
        LdapConnectionManager manager = new LdapConnectionManager(ldap.getSubConfigurations("server"),
                ldap.getIntAttribute("master"), ldap.getIntAttribute("refresh"));
        LdapContext context = manager.getContext();
        Vector people = new Vector();
        SearchControls controls = new SearchControls();
        // Only these three attributes come back with each result; mail may be missing or hold
        // several values.
        controls.setReturningAttributes(new String[] {"uid", "cn", "mail"});
        NamingEnumeration found = context.search("", "(objectClass=inetOrgPerson)", controls);
        while(found.hasMore()) {
            SearchResult entry = (SearchResult) found.next();
            // Search results carry names relative to the search base, so the context's full name
            // is passed as the base that getAbsoluteName joins on.
            LdapGenericObject person = new LdapGenericObject(context, entry.getName(), context.getNameInNamespace());
            person.setAttributes(entry.getAttributes());
            people.add(person);
            System.out.println("LDAP: " + person.getAbsoluteName() + " " + person.getAttributes());
        }
        // All entries are already copied into people, so the context can be closed before any rows
        // are written.
        context.close();

        JdbcPreparedStatement insert = pool.prepareStatement("INSERT INTO person VALUES (?, ?, ?)");
        for(int i = 0; i < people.size(); i++) {
            LdapGenericObject person = (LdapGenericObject) people.get(i);
            // The null check stores 0 for an entry without mail; uid and cn are read with no
            // check, so every entry found must have both.
            Vector mails = person.getAttribute("mail");
            insert.setString(1, (String) person.getAttribute("uid").get(0));
            insert.setString(2, (String) person.getAttribute("cn").get(0));
            insert.setLong(3, mails == null ? 0 : mails.size());
            // One prepared statement serves every row; all three parameters are set again before
            // each executeUpdate.
            insert.executeUpdate();
        }
        insert.close();
        JdbcPreparedStatement query = pool.prepareStatement("SELECT cn, mails FROM person WHERE uid = ?");
        query.setString(1, "ann");
        JdbcResultSet rows = query.executeQuery();
        while(rows.next()) {
            System.out.println("Row: " + rows.getString("cn") + ", " + rows.getLong("mails") + " mail addresses");
        }
        // Closing the query releases the connection that the rows result set shared.
        query.close();

        JdbcDatabaseMetaData metaData = pool.getMetaData();
        // H2 keeps unquoted names in upper case in the PUBLIC schema; '%' matches any table name,
        // and null types match every table type.
        JdbcResultSet tables = metaData.getTables(null, "PUBLIC", "%", null);
        while(tables.next()) {
            System.out.println("Table: " + tables.getString("TABLE_NAME"));
        }
        metaData.close();

        GenericTimeoutCache cache = new GenericTimeoutCache(config.getSubConfiguration("cache").getIntAttribute("timeout"));
        for(int i = 0; i < people.size(); i++) {
            LdapGenericObject person = (LdapGenericObject) people.get(i);
            // Keys are relative names; the lookup below works only if an entry named uid=bob was
            // found, else getElement throws CacheFaultException.
            cache.addElement(person.getName(), person);
        }
        System.out.println("Cached: " + ((LdapGenericObject) cache.getElement("uid=bob")).getAbsoluteName());

        // The write goes through the master context, and the read afterwards uses getContext,
        // which may point at a different server.
        LdapContext master = manager.getMasterContext();
        master.modifyAttributes("uid=ann", DirContext.REPLACE_ATTRIBUTE,
                new BasicAttributes("description", "written through the master"));
        master.close();
        context = manager.getContext();
        System.out.println("Read back: " + context.getAttributes("uid=ann", new String[] {"description"}));
        context.close();

        cache.shutdown();
        manager.shutdown();
    }

}
