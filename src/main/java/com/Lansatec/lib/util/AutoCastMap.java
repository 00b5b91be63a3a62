/*
 * Extends HashMap so that a reply row's fields can be read as text through getString.
 */
package com.Lansatec.lib.util;

import java.util.HashMap;

/**
 * A row of a server reply, keyed by field name.
 */
public class AutoCastMap<K, V> extends HashMap<K, V> {

    /** The value as text, numbers included; null when the key is absent. */
    public String getString(Object key) {
        V value = get(key);
        return value == null ? null : value.toString();
    }
}
