/*
 * Indexes the live windows in a two-level map, from window id to service class to window. Several
 * service classes can therefore each have a window with the same id. A window is put when shown
 * and removed when closed. An id's inner map is dropped once it is empty, which keeps size() a
 * count of the ids that still have a window.
 */
package com.dralatix.multivideopopupplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The shown windows, keyed by id and by the service class that owns them.
 */
public class RSHSFTCHTRSTHC_WindowCache {
    /**
     * The outer key is the window id; the inner key is the owning service class.
     */
    private final Map<Integer, Map<Class<? extends RSHSFTCHTRSTHC_MultitaskPopup>, RSHSFTCHTRSTHC_Window>> windows = new HashMap<>();

    public boolean isCached(int id, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls) {
        return getCache(id, cls) != null;
    }

    public void putCache(int id, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls, RSHSFTCHTRSTHC_Window window) {
        // Creates the inner map on the first use of an id; a second put for the same id and class
        // replaces the earlier window.
        Map<Class<? extends RSHSFTCHTRSTHC_MultitaskPopup>, RSHSFTCHTRSTHC_Window> byClass = windows.get(id);
        if (byClass == null) {
            byClass = new HashMap<>();
            windows.put(id, byClass);
        }
        byClass.put(cls, window);
    }

    public void removeCache(int id, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls) {
        Map<Class<? extends RSHSFTCHTRSTHC_MultitaskPopup>, RSHSFTCHTRSTHC_Window> byClass = windows.get(id);
        if (byClass != null) {
            byClass.remove(cls);
            // Dropping the empty inner map keeps size() and getCacheIds from counting ids that
            // have no window left.
            if (byClass.isEmpty()) {
                windows.remove(id);
            }
        }
    }

    public RSHSFTCHTRSTHC_Window getCache(int id, Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls) {
        Map<Class<? extends RSHSFTCHTRSTHC_MultitaskPopup>, RSHSFTCHTRSTHC_Window> byClass = windows.get(id);
        // Returns null both when the id is unknown and when only other classes have a window under
        // it.
        return byClass == null ? null : byClass.get(cls);
    }

    /**
     * A copy, in ascending order, so callers may close windows while they iterate.
     */
    public Set<Integer> getCacheIds(Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls) {
        // A TreeSet gives ascending order whatever the HashMap order: 0, 2, 3 after window 1 has
        // closed.
        Set<Integer> ids = new TreeSet<>();
        for (Map.Entry<Integer, Map<Class<? extends RSHSFTCHTRSTHC_MultitaskPopup>, RSHSFTCHTRSTHC_Window>> entry : windows.entrySet()) {
            if (entry.getValue().containsKey(cls)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    public int getCacheSize(Class<? extends RSHSFTCHTRSTHC_MultitaskPopup> cls) {
        // Builds the whole id set just to count it, so it costs as much as getCacheIds.
        return getCacheIds(cls).size();
    }

    /** The number of ids that have a window, whatever its class. */
    public int size() {
        return windows.size();
    }
}
