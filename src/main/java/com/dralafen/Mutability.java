package com.dralafen;

/**
 * An object whose writes can be refused once it is no longer mutable.
 */
public interface Mutability {
    /**
     * Throws UnsupportedOperationException when the object is not mutable.
     */
    void checkMutable();
}
