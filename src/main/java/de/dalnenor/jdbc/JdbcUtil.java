/*
 * Loads JDBC drivers named in configuration entries and registers them with DriverManager. Each
 * Configuration supplies a class name under the ClassName attribute, and the class is instantiated
 * through its no-argument constructor before it is registered.
 */
package de.dalnenor.jdbc;

import de.dalnenor.xmlconfig.Configuration;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JdbcUtil {

    private static final String vcid = "$Id: JdbcUtil.java,v 1.7 2003/01/01 21:03:49 devuser Exp $";

    public static final String JDBC_DRIVER = "ClassName";

    private static Logger logger = Logger.getLogger("JdbcUtil");

    private JdbcUtil() {
        super();
    }

    /**
     * Stops at the first failure, leaving any drivers registered before it in place. The failure
     * is logged as fatal with the failing class name and rethrown. An empty vector registers
     * nothing.
     */
    public static void registerJdbcDriver(Vector cfgVector) throws Exception {
        String className = null;
        try {
            int iMax = cfgVector.size();
            for(int i = 0; i < iMax; i++) {
                Configuration cfg = (Configuration) cfgVector.get(i);
                className = cfg.getAttribute(JDBC_DRIVER);
                Class driverClass = Class.forName(className);
                Driver driver = (Driver) driverClass.newInstance();
                DriverManager.registerDriver(driver);
                logger.info("JDBC driver <" + className + "> successful registered");
            }
        } catch(ClassNotFoundException e) {
            logger.fatal("Class <" + className + "> not found", e);
            throw e;
        } catch(Exception e) {
            logger.fatal("Can't register driver of class <" + className + ">");
            throw e;
        }
    }

}
