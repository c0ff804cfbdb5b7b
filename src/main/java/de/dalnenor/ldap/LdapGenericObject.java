/*
 * Holds an LDAP entry in memory: its relative name, its base, the context it was read from, and a
 * table mapping each attribute ID to a Vector of its values. The setAttribute overloads drain JNDI
 * attribute enumerations into Vectors, so setAttributes copies a whole Attributes set value by
 * value. A later set with the same ID replaces the earlier values.
 */
package de.dalnenor.ldap;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

public class LdapGenericObject {

    private static final String vcid = "$Id: LdapGenericObject.java,v 1.9 2003/01/01 21:03:49 devuser Exp $";

    private Logger logger = Logger.getLogger(getClass());

    private String name = null;
    private String base = null;

    private LdapContext context = null;

    private Hashtable attributes = new Hashtable();

    public LdapGenericObject() {
        super();
    }

    public LdapGenericObject(LdapContext context, String name, String base) {
        super();
        this.name = name;
        this.base = base;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public String getBase() {
        return base;
    }

    /**
     * Joins the relative name and the base with a comma; for example, cn=a and o=b give cn=a,o=b.
     */
    public String getAbsoluteName() {
        return name + "," + base;
    }

    /**
     * Returns the live table, so changes made by the caller affect this object.
     */
    public Hashtable getAttributes() {
        return attributes;
    }

    /**
     * Returns null for an ID that was never set.
     */
    public Vector getAttribute(String key) {
        return (Vector) attributes.get(key);
    }

    public void setAttribute(String key, Vector values) {
        attributes.put(key, values);
    }

    /**
     * Reads the enumeration to its end, collecting every value in order before storing the Vector.
     */
    public void setAttribute(String key, NamingEnumeration values) throws NamingException {
        Vector v = new Vector();
        while(values.hasMore()) {
            v.add(values.next());
        }
        setAttribute(key, v);
    }

    public void setAttribute(Attribute attribute) throws NamingException {
        setAttribute(attribute.getID(), attribute.getAll());
    }

    public void setAttributes(Attributes attributes) throws NamingException {
        for(NamingEnumeration ne = attributes.getAll(); ne.hasMore(); ) {
            setAttribute((Attribute)ne.next());
        }
    }

}
