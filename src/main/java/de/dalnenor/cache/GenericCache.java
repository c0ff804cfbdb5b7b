package de.dalnenor.cache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cache that holds its elements by key until they are removed.
 */
public class GenericCache {

    private static final String vcid = "$Id$";

    /**
     * Its key enumeration is not fail-fast, so the keys can be walked while elements are removed.
     */
    private Hashtable elements = new Hashtable();

    public GenericCache() {
        super();
    }

    /**
     * Hashtable throws NullPointerException on a null key or value; adding an existing key
     * replaces its value.
     */
    public void addElement(Object key, Object value) {
        elements.put(key, value);
    }

    public Object getElement(Object key) throws CacheFaultException {
        // Hashtable holds no null values, so null here always means the key is absent.
        Object value = elements.get(key);
        if(value == null) {
            throw new CacheFaultException();
        }
        return value;
    }

    public void removeElement(Object key) {
        elements.remove(key);
    }

    public Enumeration getKeys() {
        return elements.keys();
    }

}
