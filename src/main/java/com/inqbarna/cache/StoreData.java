package com.inqbarna.cache;

import com.inqbarna.cache.exception.StoreInvalidMerge;

/**
 * 
 * Interface designed for data elements to be managed into a {@link Storer}.
 * It's a necessity for every class intending to succesfully cache an element
 *
 */
public interface StoreData {

    /**
     * Gets key of the elements. Implementation is provider specific, but
     * contracts must be satisfied. That is, equals and hashCode methods
     * must be respected
     * 
     * @return the key of this object
     */
    Object makeKey() ;
    
    /**
     * 
     * everyone implementing this interface <b>should</b> implement this method
     * 
     * The implementation <b>must</b> check propper types of {@code param} and {@code userData}
     * and check validity of the merge
     * <p/>
     *      e.g.: difference of type for userData.
     * Two arguments will be passed, related to the merge.
     * 
     * @param param the updated parameter that will be merged into this
     * @param userData the arguments related to the update.
     * 
     * @return {@code true} if succesfully merged. Otherwise, should return {@code false} and
     *              exception should be thrown
     *
     * @throws StoreInvalidMerge when types of passed arguments are not valid, or user data
     *              properly formed to support update
     */
    boolean mergeData(Object param, Object userData ) throws StoreInvalidMerge;
    
    /**
     * Receives the element together with its key before and after the change, so a listener can
     * move an entry from originKey to destKey without calling makeKey() again.
     */
    public interface KeyChangedListener {
        /**
         * cpe is the element whose key changed; originKey is the old key and destKey the new one,
         * both as makeKey() would return them.
         */
        void OnKeyChanged(StoreData cpe, Object originKey, Object destKey) ;
    }

    /**
     * Register a listener to this StoreData, so that event onKeyChanged({@link KeyChangedListener#OnKeyChanged(StoreData, Object, Object)}) will be throw
     * when the key changes
     */
    void addKeyChangedListener(KeyChangedListener toAdd);
    
    /**
     * Remove this listener from this StoreData
     */
    void removeKeyChangedListener(KeyChangedListener toDelete);
}
