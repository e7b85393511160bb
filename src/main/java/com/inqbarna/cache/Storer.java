package com.inqbarna.cache;

import com.inqbarna.cache.exception.StoreException;
import com.inqbarna.cache.exception.StoreInvalidMerge;

/**
 * Elements are keyed by their makeKey() value. getLock() returns the monitor a caller holds to
 * make several calls atomic; in the memory implementation that monitor is the store itself.
 */
public interface Storer<T extends StoreData> {

    /**
     * returns an object that is used to synchronize the access to this object
     */
    Object getLock();

    /**
     * 
     * @param toStore
     * @return {@code true} in case of success, {@code false} if value already exists
     */
    boolean tryStore(T toStore) ;
    
    /**
     * 
     * @param toStore
     * @throws {@link StoreException} if key exists
     */
    void store(T toStore) throws StoreException;
    
    /**
     * 
     * @param key
     * @return The stored value for {@code key}, or {@code null} if not found
     */
    T get(Object key);
    
    /**
     * UnStore element with {@code id}
     * @param id
     * @return {@code true} if removal succeded.
     */
    boolean remove(Object id);
    
    /**
     * 
     * @param id Id to look for
     * @param data Either {@link StoreData StoreData<T>} for first caching or other T for update
     * @param userData
     */
    T update(Object id, T data, Object userData) throws StoreInvalidMerge ;

    /**
     * 
     * @return number of stored elements
     */
    int size() ;
    
    /**
     * In the memory store this does not stop the cleanup task directly; the task stops on its next
     * run, when it finds the map empty.
     */
    void clear() ;
    
    /**
     * Saves content to disc
     * @param args
     */
    boolean save(StorerDiskArguments args) ;
    
    /**
     * Loads cache from disc
     * @param args
     */
    boolean load(StorerDiskArguments args) ;
    
}
