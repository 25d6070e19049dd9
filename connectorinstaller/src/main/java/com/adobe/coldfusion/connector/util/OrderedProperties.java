/*
 * Keeps a LinkedHashMap copy alongside the Properties table, updated on every put and remove, and
 * serves keySet and entrySet from that copy, so iteration follows insertion order.
 */
package com.adobe.coldfusion.connector.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep the order in which keys were put, also when stored. A value may be any
 * object; only String values can be stored.
 */
public class OrderedProperties extends Properties {
    private final Map<Object, Object> ordered = new LinkedHashMap<Object, Object>();

    @Override
    public synchronized Object put(Object key, Object value) {
        // setProperty goes through put, so the copy sees it too; putting a key again keeps its
        // first position.
        ordered.put(key, value);
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        ordered.remove(key);
        return super.remove(key);
    }

    @Override
    public Set<Object> keySet() {
        // These views are read-only, so changes can only go through put and remove, which keep
        // both maps equal.
        return Collections.unmodifiableSet(ordered.keySet());
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.unmodifiableSet(ordered.entrySet());
    }
}
