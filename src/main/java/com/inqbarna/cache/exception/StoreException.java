/*
 * Checked exception that MemoryBasedStoreImpl.store throws when tryStore finds the key already
 * present.
 */
package com.inqbarna.cache.exception;

public class StoreException extends Exception {
    private static final long serialVersionUID = 1L;
}
