/*
 * Checked exception declared by StoreData.mergeData and Storer.update for merges whose arguments
 * are rejected; each constructor just forwards its message and cause to Exception.
 */
package com.inqbarna.cache.exception;

public class StoreInvalidMerge extends Exception {
    private static final long serialVersionUID = 1L;

    public StoreInvalidMerge() {
    }
    
    public StoreInvalidMerge(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public StoreInvalidMerge(String detailMessage) {
        super(detailMessage);
    }
    
    public StoreInvalidMerge(Throwable throwable) {
        super(throwable);
    }
}
