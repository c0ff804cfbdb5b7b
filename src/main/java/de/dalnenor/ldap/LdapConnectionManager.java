/*
 * Manages connections to several LDAP servers: one chosen master for writes, and the rest for
 * reads handed out round-robin. Each server configuration becomes a JNDI environment. Servers that
 * fail at startup or later in getContext are moved to a lost list. A low-priority background
 * thread periodically retries the lost servers, and the master while it has no context, and moves
 * them back when a connection succeeds. The vectors initialContexts, ldapConfigs and lostConfigs
 * are shared between callers and the refresher. The first two are kept index-aligned. shutdown
 * stops the refresher.
 */
package de.dalnenor.ldap;

import de.dalnenor.xmlconfig.Configuration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

public class LdapConnectionManager {

    private static final String vcid = "$Id: LdapConnectionManager.java,v 1.12 2003/01/01 21:03:49 devuser Exp $";

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Read-server contexts, index-aligned with ldapConfigs; nextContext is the round-robin
     * position into both.
     */
    private Vector initialContexts = new Vector();
    private int nextContext = 0;

    private Vector ldapConfigs = new Vector();
    /**
     * Environments of servers that could not be reached; the refresher retries them.
     */
    private Vector lostConfigs = new Vector();

    /**
     * The master's environment is kept even when its first connection fails, so the refresher can
     * connect later. It stays null if masterServerNumber matches no configuration.
     */
    private Hashtable masterConfig = null;
    private InitialLdapContext masterContext = null;

    private ContextRefresher refresher = null;

    private LdapConnectionManager() {
        super();
    }

    /**
     * masterServerNumber is a zero-based index into serverConfig, and refreshIntervall is the
     * refresher's sleep time in milliseconds. An out-of-range master number makes every server a
     * read server and leaves the manager read-only.
     */
    public LdapConnectionManager(Vector serverConfig, int masterServerNumber, int refreshIntervall) {
        super();
        Configuration envCfg;
        Hashtable env;
        InitialLdapContext context;
        String key, url;
        Enumeration keys;
        int iMax = serverConfig.size();
        for(int i = 0; i < iMax; i++) {
            envCfg = (Configuration)serverConfig.get(i);
            env = new Hashtable();
            url = envCfg.getAttribute(Context.PROVIDER_URL);
            // Keys are lower-cased before they are stored; later lookups of Context.PROVIDER_URL
            // in these environments rely on that.
            for(keys = envCfg.getAttributeKeys(); keys.hasMoreElements(); ) {
                key = (String) keys.nextElement();
                // keys starting with a dot are not passed to the context
                if(key.indexOf(".") != 0) {
                    env.put(key.toLowerCase(), envCfg.getAttribute(key));
                    // Only the value of the security credentials key, matched case-insensitively,
                    // is masked in the log.
                    logger.info("LDAP config: <" + key.toLowerCase() + "> - <"
                            + (Context.SECURITY_CREDENTIALS.equalsIgnoreCase(key) ? "*****" : envCfg.getAttribute(key)) + ">");
                }
            }
            try {
                context = new InitialLdapContext(env, null);
                // The master is kept apart and never joins the round-robin list used by
                // getContext.
                if(i == masterServerNumber) {
                    masterConfig = env;
                    masterContext = context;
                    logger.info("LDAP server "
                            + url
                            + " configured as master server");
                } else {
                    initialContexts.add(context);
                    ldapConfigs.add(env);
                    logger.info("LDAP server "
                            + url
                            + " configured");
                }
            } catch (NamingException ne) {
                String msg = "Failed to initialize ldap context no. " + i + ": " + ne.getExplanation();
                Throwable t = ne.getRootCause();
                if(t != null) msg += " - " + t.getMessage();
                logger.error(msg);
                // A failed master still records its environment but leaves masterContext null.
                if(i == masterServerNumber) {
                    masterConfig = env;
                } else {
                    lostConfigs.add(env);
                }
            }
        }
        if(masterContext == null) {
            logger.warn("No master context configured, switching to read-only mode");
        }
        // The refresher starts even when every server connected successfully.
        refresher = new ContextRefresher(this, refreshIntervall);
        refresher.start();
    }

    public void shutdown() {
        refresher.shutdown();
    }

    // round-robin over the available servers; unreachable ones are moved to the lost list
    public synchronized LdapContext getContext() {
        LdapContext result = null;
        String url;
        Hashtable env;
        InitialLdapContext iContext;
        LdapContext ctx;
        // Each success advances nextContext by one. On a failure, the entry at nextContext is
        // removed and the loop retries with the entry that slides into that index, until a context
        // is obtained or the list is empty. Example: with three servers and nextContext 2, a
        // failing server 2 is removed, index 2 now equals the size, and the next round wraps to 0.
        while(result == null && initialContexts.size() > 0) {
            try {
                if(nextContext >= initialContexts.size()) nextContext = 0;
                iContext = (InitialLdapContext) initialContexts.get(nextContext);
                // A fresh instance plus reconnect gives the caller its own context and makes an
                // unreachable server fail here, before the context is handed out.
                ctx = iContext.newInstance(null);
                ctx.reconnect(null);
                result = ctx;
                nextContext++;
            } catch(NamingException ne) {
                logger.error(ne.getMessage(), ne);
                env = (Hashtable) ldapConfigs.get(nextContext);
                url = (String) env.get(Context.PROVIDER_URL);
                logger.warn("LDAP server " + url + " lost.");
                // The refresher moves entries back under the manager's lock, which this
                // synchronized method already holds, so the lists change together.
                synchronized(lostConfigs) {
                    ldapConfigs.remove(nextContext);
                    initialContexts.remove(nextContext);
                    lostConfigs.add(env);
                }
            }
        }
        if(result == null) {
            logger.error("No LDAP server available");
        }
        return result;
    }

    // a new instance of the master context for writes, null in read-only mode
    public LdapContext getMasterContext() {
        LdapContext result = null;
        if(masterContext == null) {
            logger.error("No LDAP master server available");
        } else {
            try {
                // Each call returns a fresh instance. A failure returns null but keeps
                // masterContext, so later calls try the same master again.
                result = masterContext.newInstance(null);
                result.reconnect(null);
            } catch(NamingException ne) {
                logger.error(ne.getMessage(), ne);
                result = null;
            }
        }
        return result;
    }

    /**
     * Runs until shutdown, sleeping sleepTime milliseconds between rounds. Each round retries
     * every lost server and, while masterContext is null, the master.
     */
    private static class ContextRefresher extends Thread {

        private long sleepTime;

        private boolean running;

        private final LdapConnectionManager manager;

        ContextRefresher(LdapConnectionManager manager, long sleepTime) {
            super();
            this.manager = manager;
            running = true;
            this.sleepTime = sleepTime;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        protected void shutdown() {
            running = false;
            this.interrupt();
        }

        public void run() {
           Hashtable env;
           InitialLdapContext context;
           String url;
           int i;
            while(running) {
                i = 0;
                // i advances only on failure, because a successful remove shifts the next lost
                // entry into index i.
                while(i < manager.lostConfigs.size()) {
                    try {
                        env = (Hashtable)manager.lostConfigs.get(i);
                        context = new InitialLdapContext(env, null);
                        context.reconnect(null);
                        // The move back happens under the manager's lock, so getContext never sees
                        // the lists half-updated.
                        synchronized(manager) {
                            manager.initialContexts.add(context);
                            manager.ldapConfigs.add(env);
                            manager.lostConfigs.remove(i);
                        }
                        url = (String)env.get(Context.PROVIDER_URL);
                        manager.logger.info("LDAP server " + url + " up again");
                    } catch (NamingException ne) {
                        i++;
                    }
                }
                if(manager.masterContext == null && manager.masterConfig != null) {
                    try {
                        // Unlike the read servers, the master is only constructed here, without a
                        // reconnect.
                        context = new InitialLdapContext(manager.masterConfig, null);
                        manager.masterContext = context;
                        url = (String) manager.masterConfig.get(Context.PROVIDER_URL);
                        manager.logger.info("LDAP master server " + url + " up again");
                    } catch (NamingException ne) {

                    }
                }
               // An interrupt from shutdown ends the sleep early. The exception is ignored, and
               // the loop exits because running is false.
               if(running) {
                   try {
                       Thread.sleep(sleepTime);
                   } catch(Exception e) {
                   }
               }
            }
        }

    }

}
