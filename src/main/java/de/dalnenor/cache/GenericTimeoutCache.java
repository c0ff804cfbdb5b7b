/*
 * Keeps cached values with an expiry deadline that restarts on every successful read. When expiry
 * is enabled, it also runs a low-priority background thread that evicts entries past their
 * deadline. Each value is wrapped in an element holding an absolute deadline in milliseconds, or
 * -1 for no expiry, before it goes into the underlying GenericCache. Reads check the deadline
 * themselves, so an expired entry fails even if the cleaner has not reached it yet. When expiry is
 * enabled, shutdown must be called to stop the cleaner thread.
 */
package de.dalnenor.cache;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class GenericTimeoutCache extends GenericCache {

    private static final String vcid = "$Id: GenericTimeoutCache.java,v 1.12 2003/04/14 20:38:02 devuser Exp $";

    /**
     * Relative lifetime in milliseconds given to each element when it is added and again on every
     * read; a negative value means entries never expire.
     */
    private long timeout = -1;
    private long sleeptime = 1000;

    private CacheCleaner cleaner;

    private Logger logger = Logger.getLogger(getClass());

    public GenericTimeoutCache() {
        this(-1, 1000);
    }

    public GenericTimeoutCache(long timeout) {
        this(timeout, 1000);
    }

    /**
     * With timeout 0 the cleaner still starts, and each entry's deadline equals its add or read
     * time. The entry therefore counts as expired from the next millisecond on.
     */
    public GenericTimeoutCache(long timeout, long sleeptime) {
        super();
        this.timeout = timeout;
        // a negative timeout disables expiry, so no cleaner thread is needed
        if(timeout >= 0) {
            cleaner = new CacheCleaner(this, sleeptime);
            cleaner.start();
        }
    }

    public void shutdown() {
        if(cleaner != null) {
            cleaner.shutdown();
        }
    }

    public void addElement(Object key, Object value) {
        // Example: timeout 5000 and an add at time 1000 give a deadline of 6000.
        GenericTimeoutCacheElement ce = new GenericTimeoutCacheElement(timeout, value);
        super.addElement(key, ce);
    }

    public Object getElement(Object key) throws CacheFaultException {
        GenericTimeoutCacheElement ce = (GenericTimeoutCacheElement) super.getElement(key);
        // an entry past its expiry is gone, even before the cleaner reaches it
        if(ce.getTimeout() > 0 && ce.getTimeout() < System.currentTimeMillis()) {
            removeElement(key);
            throw new CacheFaultException();
        }
        // Sliding expiry: a read at time 4000 with timeout 5000 moves the deadline from 6000 to
        // 9000.
        ce.setTimeout(timeout);
        return ce.getValue();
    }

    /**
     * Used by the cleaner. It returns -1 when the lookup throws CacheFaultException, which the
     * cleaner treats like an entry that never expires.
     */
    protected long getElementTimeout(Object key) {
        try {
            GenericTimeoutCacheElement ce = (GenericTimeoutCacheElement) super.getElement(key);
            return ce.getTimeout();
        } catch(CacheFaultException cfe) {
        }
        return -1;
    }

    /**
     * Polls the cache until shutdown, sleeping sleepTime after every key it checks and again after
     * each full pass. A pass over n keys therefore takes at least (n + 1) times sleepTime.
     */
    private static class CacheCleaner extends Thread {

        private long sleepTime;

        private boolean running;

        private final GenericTimeoutCache cache;

        CacheCleaner(GenericTimeoutCache cache, long sleepTime) {
            super();
            this.cache = cache;
            running = true;
            this.setName("CacheCleaner");
            this.sleepTime = sleepTime;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Interrupting wakes the thread from sleep, and run swallows the resulting
         * InterruptedException. The loop then sees running as false and ends.
         */
        protected void shutdown() {
            running = false;
            this.interrupt();
        }

        public void run() {
             long t;
             Object k;
             while(running) {
                 // Any exception, including the interrupt from shutdown, ends only the current
                 // pass; the outer loop continues while running is true.
                 try {
                     Enumeration keys = cache.getKeys();
                     while (keys.hasMoreElements()) {
                         k = keys.nextElement();
                         t = cache.getElementTimeout(k);
                         if(t > 0 && t < System.currentTimeMillis()) {
                            cache.logger.info("Timeout reached for key <" + k.toString() + ">");
                            cache.removeElement(k);
                         }
                         if(running) {
                            Thread.sleep(sleepTime);
                         }
                    }
                    if(running) {
                        Thread.sleep(sleepTime);
                    }
                } catch(Exception e) {
                }
            }
            running = false;
        }
    }

    /**
     * Wraps a cached value with its absolute deadline in milliseconds since the epoch, or -1 for
     * no expiry.
     */
    private class GenericTimeoutCacheElement {

        private long timeout = -1;

        private Object value;

        private GenericTimeoutCacheElement() {
            super();
        }

        protected GenericTimeoutCacheElement(long timeout) {
            super();
            if(timeout >= 0) {
                this.timeout = System.currentTimeMillis() + timeout;
            }
        }

        protected GenericTimeoutCacheElement(long timeout, Object value) {
            super();
            if(timeout >= 0) {
                this.timeout = System.currentTimeMillis() + timeout;
            }
            this.value = value;
        }

        /**
         * Converts a relative lifetime into a new absolute deadline counted from now; any negative
         * value resets it to -1.
         */
        protected void setTimeout(long timeout) {
            if(timeout >= 0) {
                this.timeout = System.currentTimeMillis() + timeout;
            } else {
                this.timeout = -1;
            }
        }

        protected long getTimeout() {
            return timeout;
        }

        protected Object getValue() {
            return value;
        }

    }

}
