/*
 * Checked exception thrown when a cache lookup yields no usable entry, for example an expired one.
 */
package de.dalnenor.cache;

public class CacheFaultException extends Exception {

    private static final String vcid = "$Id: CacheFaultException.java,v 1.6 2003/01/01 21:03:49 devuser Exp $";

}
