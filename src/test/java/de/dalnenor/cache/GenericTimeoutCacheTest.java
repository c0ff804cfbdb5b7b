/*
 * Checks GenericTimeoutCache from the outside: lookups by key, removal by a background thread of
 * entries left unread past the timeout, and the end of that thread after shutdown. Every test
 * calls shutdown in a finally block, so no cleaner thread outlives its test even when an assertion
 * fails. holds tests presence through getKeys, because getElement throws for a missing key.
 * cleanerAlive scans every live thread for one named CacheCleaner.
 */
package de.dalnenor.cache;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

public class GenericTimeoutCacheTest {

    private static boolean holds(GenericCache cache, Object key) {
        return Collections.list(cache.getKeys()).contains(key);
    }

    private static boolean cleanerAlive() {
        for(Thread thread : Thread.getAllStackTraces().keySet()) {
            if(thread.getName().equals("CacheCleaner") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addedValueIsReadBackAndUnknownKeyFaults() throws Exception {
        GenericTimeoutCache cache = new GenericTimeoutCache(60000, 10);
        try {
            cache.addElement("key", "value");
            // A key that was never added must raise CacheFaultException rather than return null.
            assertEquals("value", cache.getElement("key"));
            try {
                cache.getElement("other");
                fail("no fault for a key never added");
            } catch(CacheFaultException e) {
            }
        } finally {
            cache.shutdown();
        }
    }

    @Test
    public void cleanerRemovesExpiredEntryKeepsOneReadInTimeAndEndsOnShutdown() throws Exception {
        GenericTimeoutCache cache = new GenericTimeoutCache(1000, 10);
        try {
            cache.addElement("old", "a");
            cache.addElement("read", "b");
            long deadline = System.currentTimeMillis() + 15000;
            // Only 'read' is fetched, every 20 ms, to keep it fresh while 'old' is left alone; the
            // loop ends when 'old' is gone or after 15 seconds, and the assertions below tell the
            // two cases apart.
            while(holds(cache, "old") && System.currentTimeMillis() < deadline) {
                cache.getElement("read");
                Thread.sleep(20);
            }
            assertFalse(holds(cache, "old"));
            assertEquals("b", cache.getElement("read"));
        } finally {
            cache.shutdown();
        }
        // The cleaner may need a moment to stop after shutdown, so its thread is polled for up to
        // 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while(cleanerAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(cleanerAlive());
    }

    @Test
    public void negativeTimeoutKeepsEntries() throws Exception {
        // With a first argument of -1 the test expects no expiry; the entry must still be readable
        // after 200 ms.
        GenericTimeoutCache cache = new GenericTimeoutCache(-1, 10);
        try {
            cache.addElement("key", "value");
            Thread.sleep(200);
            assertEquals("value", cache.getElement("key"));
        } finally {
            cache.shutdown();
        }
    }

}
