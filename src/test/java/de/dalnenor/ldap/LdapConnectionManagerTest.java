/*
 * Runs LdapConnectionManager against two UnboundID in-memory directories that hold the same base
 * entry and one person, ann, with two mail values. startServers finds a free port for each, starts
 * it and adds one server Configuration carrying the JNDI factory, provider URL and bind
 * credentials. stopAll shuts the manager down before the servers. The tests tell which server a
 * context came from by its PROVIDER_URL environment entry. This lets them check that servers are
 * taken in turn, that a stopped server is dropped and taken back, and that writes go to the
 * master.
 */
package de.dalnenor.ldap;

import static org.junit.Assert.*;

import de.dalnenor.xmlconfig.Configuration;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LdapConnectionManagerTest {

    private static final String BASE = "dc=example,dc=org";

    /**
     * servers, urls and serverConfig stay in step: index i in each refers to the same directory.
     */
    private InMemoryDirectoryServer[] servers = new InMemoryDirectoryServer[2];
    private String[] urls = new String[2];
    private Vector serverConfig = new Vector();
    private LdapConnectionManager manager;

    @Before
    public void startServers() throws Exception {
        for(int i = 0; i < servers.length; i++) {
            // Port 0 lets the system pick a free port; the socket is closed again so that the
            // directory server can bind to it.
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
            config.addAdditionalBindCredentials("cn=admin", "s3cret");
            servers[i] = new InMemoryDirectoryServer(config);
            servers[i].add("dn: " + BASE, "objectClass: domain", "dc: example");
            servers[i].add("dn: uid=ann," + BASE, "objectClass: inetOrgPerson", "uid: ann", "cn: Ann",
                    "sn: Smith", "mail: ann@example.org", "mail: a.smith@example.org");
            servers[i].startListening();
            // The URL ends in the base DN, so names such as uid=ann are relative to it.
            urls[i] = "ldap://localhost:" + port + "/" + BASE;
            Configuration server = new Configuration("server");
            server.addAttribute(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            server.addAttribute(Context.PROVIDER_URL, urls[i]);
            server.addAttribute(Context.SECURITY_PRINCIPAL, "cn=admin");
            server.addAttribute(Context.SECURITY_CREDENTIALS, "s3cret");
            serverConfig.add(server);
        }
    }

    @After
    public void stopAll() {
        if(manager != null) {
            manager.shutdown();
        }
        for(int i = 0; i < servers.length; i++) {
            servers[i].shutDown(true);
        }
    }

    /**
     * Closes the context after reading its URL, so each check leaves no context open.
     */
    private static String url(LdapContext context) throws Exception {
        String url = (String) context.getEnvironment().get(Context.PROVIDER_URL);
        context.close();
        return url;
    }

    @Test
    public void contextsAlternateBetweenServersAndThePasswordIsNotLogged() throws Exception {
        StringWriter logged = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
        // The appender captures the manager's log only while it is being constructed, and the
        // finally block removes it even on failure.
        Logger.getLogger(LdapConnectionManager.class).addAppender(appender);
        try {
            manager = new LdapConnectionManager(serverConfig, -1, 50);
        } finally {
            Logger.getLogger(LdapConnectionManager.class).removeAppender(appender);
        }
        // The log must show the principal but must not show the credentials.
        assertTrue(logged.toString().contains("cn=admin"));
        assertFalse(logged.toString().contains("s3cret"));
        String first = url(manager.getContext());
        String second = url(manager.getContext());
        // Two calls give different servers and the third is back at the first, as expected when
        // two servers are taken in turn.
        assertNotEquals(first, second);
        assertEquals(first, url(manager.getContext()));
    }

    @Test
    public void lostServerIsDroppedAndTakenBackOnceItListens() throws Exception {
        manager = new LdapConnectionManager(serverConfig, -1, 50);
        // With servers[1] stopped, three calls in a row must all get servers[0].
        servers[1].shutDown(true);
        for(int i = 0; i < 3; i++) {
            assertEquals(urls[0], url(manager.getContext()));
        }
        servers[1].startListening();
        // Once servers[1] listens again, the manager is polled for up to 15 seconds until a
        // context from it appears.
        long deadline = System.currentTimeMillis() + 15000;
        boolean back = false;
        while(!back && System.currentTimeMillis() < deadline) {
            back = urls[1].equals(url(manager.getContext()));
            Thread.sleep(20);
        }
        assertTrue(back);
    }

    @Test
    public void writesGoThroughTheMasterContext() throws Exception {
        // The second argument picks the master by its index in serverConfig, so 0 means
        // servers[0].
        manager = new LdapConnectionManager(serverConfig, 0, 50);
        // Both plain contexts come from servers[1], so here reads never go to the master.
        assertEquals(urls[1], url(manager.getContext()));
        assertEquals(urls[1], url(manager.getContext()));
        LdapContext master = manager.getMasterContext();
        master.modifyAttributes("uid=ann", DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("title", "Chief"));
        master.close();
        // The write is checked directly on servers[0], without going through LDAP.
        assertEquals("Chief", servers[0].getEntry("uid=ann," + BASE).getAttributeValue("title"));
        manager.shutdown();
        // An index equal to the number of servers matches none, so getMasterContext must return
        // null.
        manager = new LdapConnectionManager(serverConfig, servers.length, 50);
        assertNull(manager.getMasterContext());
    }

    @Test
    public void genericObjectHoldsEveryValueOfAnEntry() throws Exception {
        manager = new LdapConnectionManager(serverConfig, -1, 50);
        LdapContext context = manager.getContext();
        // The relative name and the base are passed separately; getAbsoluteName must join them
        // with a comma.
        LdapGenericObject person = new LdapGenericObject(context, "uid=ann", BASE);
        person.setAttributes(context.getAttributes("uid=ann"));
        context.close();
        // Both mail values of the entry are kept in a single Vector.
        assertEquals(2, person.getAttribute("mail").size());
        assertTrue(person.getAttribute("mail").contains("a.smith@example.org"));
        assertEquals("uid=ann," + BASE, person.getAbsoluteName());
    }

}
