package com.inqbarna.cache.impl;

import com.inqbarna.cache.StoreData;
import com.inqbarna.cache.Storer;

public class StorerFactory {

    /**
     * Creates a default {@link Storer} instance which implements a memory
     * based store using default configuration values and structures
     * 
     * @return a new instance of Storer
     */
    public static <V extends StoreData> Storer<V> createDefaultMemoryStorer() {
        // Each call returns a separate store with its own map, reference queue and single cleanup
        // thread.
        return new MemoryBasedStoreImpl<V>();
    }
}
