package de.dalnenor.util;

import org.apache.log4j.Logger;

/**
 * Static helpers around log4j.
 */
public class LogUtil {

    private static final String vcid = "$Id$";

    private LogUtil() {
        super();
    }

    /**
     * log4j counts as set up once the root logger has an appender.
     */
    public static boolean loggerIsInitialized() {
        // Any element in the appender enumeration means log4j has been configured.
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }

}
