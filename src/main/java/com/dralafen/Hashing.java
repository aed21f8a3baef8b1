/*
 * Compares and hashes maps while allowing null: two nulls are equal, a null map hashes to 0, and
 * otherwise Map.equals and hashCode decide.
 */
package com.dralafen;

import java.util.Map;

/**
 * Equality and hash codes of maps by their entries.
 */
final class Hashing {
    private Hashing() {
    }

    static boolean equal(Map<?, ?> a, Map<?, ?> b) {
        return a == null ? b == null : a.equals(b);
    }

    static int hash(Map<?, ?> map) {
        return map == null ? 0 : map.hashCode();
    }
}
