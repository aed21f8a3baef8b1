/*
 * Returns its argument unchanged, or throws NullPointerException when it is null.
 */
package com.dralafen;

/**
 * Argument checks.
 */
final class Checks {
    private Checks() {
    }

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
