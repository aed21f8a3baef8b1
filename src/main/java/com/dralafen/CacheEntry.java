/*
 * Holds one key and its value in package-visible, mutable fields set by the constructor.
 */
package com.dralafen;

/**
 * One entry of a LazyEntryMap: a key and its value.
 */
public class CacheEntry {
    Object key;
    Object value;

    CacheEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
