package com.inqbarna.cache.impl;

import android.util.Log;

import com.inqbarna.cache.StoreData;
import com.inqbarna.cache.Storer;
import com.inqbarna.cache.StorerDiskArguments;
import com.inqbarna.cache.exception.StoreException;
import com.inqbarna.cache.exception.StoreInvalidMerge;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Purpose of this class is to store data elements in memory, keeping track of
 * them within the application virtual machine.
 * 
 * Implements a {@link WeakReference} control mechanism, since every element inserted
 * into this structure is placed under a weak reference. When all strong references to 
 * that element are unlinked/dereferenced, this element is set as candidate to be reclaimed
 * by garbage collector, and in next cleanup cycle will be removed from the store
 */
class MemoryBasedStoreImpl<T extends StoreData> implements Storer<T> {

    /**
     * Default cleanup period, and also the exclusive upper bound for setCleanupPeriodSecs, so
     * accepted values are 1 to 59.
     */
    private static final int SECONDS_PERIOD = 60;

    /**
     * Non-null only while the cleanup is scheduled; it is read and written only under this
     * object's monitor.
     */
    private ScheduledFuture<?> task = null;

    private int cleanupPeriod = SECONDS_PERIOD;

    private ConcurrentHashMap<Object, WeakReference<T>> data;
    
    private ScheduledExecutorService controlRefs;
    private ReferenceQueue<T> queue;

    public MemoryBasedStoreImpl() {
        data = new ConcurrentHashMap<Object, WeakReference<T>>();
        queue = new ReferenceQueue<T>();
        controlRefs = Executors.newSingleThreadScheduledExecutor();
    }
    
    /**
     * Set cleanup period.
     * 
     * Cleanup routine removes from data all empty references, these references
     * are obtained polling from {@link ReferenceQueue}
     * 
     * Values less than or equal to 0, or greater than or equal to
     * {@value #SECONDS_PERIOD}, are ignored.
     * 
     * @param nSecs new period time
     */
    public synchronized void setCleanupPeriodSecs(int nSecs) {
        if (nSecs <= 0 || nSecs >= SECONDS_PERIOD) {
            return;
        }
        
        if (task != null) {
            // If cancel fails, the task has already finished or been cancelled, and the period
            // stays unchanged. For example, 30 while running cancels the task, then the first run
            // is after 30 s and every 30 s after that.
            if (task.cancel(false)) {
                // task is cancelled 
                // restart task
                cleanupPeriod = nSecs;
                task = startTask();
            }
        } else {
            cleanupPeriod = nSecs;
        }
    }

    private synchronized void startRefcontroller() {
        if (task == null) {
            task = startTask();
        }
    }
    
    /**
     * This is the same monitor as the synchronized methods, so a caller holding getLock() excludes
     * tryStore, store, get, update, remove, clear, the cleanup and the period changes.
     */
    public Object getLock() {
        return this;
    }

    private ScheduledFuture<?> startTask() {
        // The initial delay equals the period, so the first cleanup runs one full period after
        // start.
        return controlRefs.scheduleAtFixedRate(new Runnable() {

            public void run() {
                removeEmpty();
            }
        }, cleanupPeriod, cleanupPeriod, TimeUnit.SECONDS);
    }
    
    /**
     * 
     * @return Current cleanup period
     */
    public int getCleanupPeriod() {
        return cleanupPeriod;
    }

    private synchronized void removeEmpty() {
        Log.d( getClass().getName(), "Running empty references cleanup");
        // This method is fully controlled and started by startRefcontroller
        
        int fail = 0;
        Set<Map.Entry<Object, WeakReference<T>>> entries = data.entrySet();
        HashSet<Object> toRemoveKeys = new HashSet<Object>();
        
        WeakReference<T> wr;
        // Runs on the executor thread. Each polled reference is matched by identity against every
        // entry, so cost grows as polled times stored; a reference already replaced in the map
        // matches no key.
        while ( (wr = (WeakReference<T>) queue.poll()) != null) {
            for (Map.Entry<Object, WeakReference<T>> entry : entries) {
                if (entry.getValue() == wr) {
                    toRemoveKeys.add(entry.getKey());
                }
            }
        }

        Log.d( getClass().getName(), "Found " + toRemoveKeys.size() + " obsolete referenes");
        
        for (Object o : toRemoveKeys) {
            // Collection and removal hold the monitor, so no other change of the map comes between.
            if (data.remove(o) == null) {
                fail++;
            }
        }
        
        if (fail > 0) {
            Log.d( getClass().getName(), "Failed to remove " + fail + " references");
        }
        
        Log.d( getClass().getName(), "Finished cleanup.");
        
        // Stops the schedule once the map is empty; the next tryStore or update into an empty map
        // starts it again.
        if (data.size() == 0) {
            Log.d( getClass().getName(), 
                    "Remaining elements is 0. Stoping watcher");
            endRefController();
        }
    }

    private synchronized void endRefController() {
        if (task != null) {
            if (task.cancel(true)) {
                task = null;
            } else {
                Log.e(getClass().getName(), "Could no end ref controller");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inqbarna.cache.Storer#tryStore(T)
     */
    public synchronized boolean tryStore(T value) {
        Object key = value.makeKey();
        boolean result;
        if ( this.data.containsKey(key) ) {
            result = false;
        } else {
            boolean shouldStart = false;
            // Checked before put, so only the insert into an empty map starts the cleanup.
            if (data.size() == 0) {
                shouldStart = true;
            }

            data.put(key, new WeakReference<T>(value, queue));
            
            if (shouldStart) {
                startRefcontroller();
            }
            
            result = true;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.inqbarna.cache.Storer#store(T)
     */
    public synchronized void store(T value) throws StoreException {
        if (!tryStore(value)) {
            throw new StoreException();
        }
    }


    /* (non-Javadoc)
     * @see com.inqbarna.cache.Storer#get(java.lang.Object)
     */
    public synchronized T get(Object key) {
        T elem;
        if (!data.containsKey(key)) {
            elem = null;
        } else {
            WeakReference<T> wr = data.get(key);
            elem = wr.get();
            if (elem == null) {
                // unstore entry, it has been reclaimed by
                // gc and is now empty
                data.remove(key);
            }
        }

        return elem;
    }

    /* (non-Javadoc)
     * @see com.inqbarna.cache.Storer#remove(java.lang.Object)
     */
    public synchronized boolean remove(Object id) {
        // The containsKey check makes an absent id return false.
        return data.containsKey(id) && data.remove(id) != null;
    }

    /* (non-Javadoc)
     * @see com.inqbarna.cache.Storer#update(java.lang.Object, com.inqbarna.cache.StoreData, java.lang.Object)
     */
    public synchronized T update(Object key, T data, Object userData) throws StoreInvalidMerge {
        // Four outcomes: an absent key stores data and returns it; a collected element is replaced
        // by data, which is returned; a successful merge keeps the old object and returns it; a
        // failed merge returns null.
        if (!this.data.containsKey(key)) {
            this.data.put(key, new WeakReference<T>(data, queue));
            startRefcontroller();
        } else {
            WeakReference<T> elem = this.data.get(key);
            T obj = elem.get();
            if ( obj == null ) {
                this.data.replace(key, new WeakReference<T>(data, queue));
            } else {
                if (obj.mergeData(data, userData)) {
                     this.data.remove(key);
                     // The merged object moves to the key of the incoming data. For example, with
                     // A under k1, update(k1, B) merges B into A, and A is then stored under
                     // B.makeKey().
                     this.data.put(data.makeKey(), elem);
                     // obj still holds a strong reference, so elem.get() returns obj here.
                     data = elem.get();
                } else {
                    data = null;
                }
            }
        }
        return data;
    }

    /* (non-Javadoc)
     * @see com.inqbarna.cache.Storer#size()
     */
    public int size() {
        return data.size();
    }


    /* (non-Javadoc)
     * @see com.inqbarna.cache.Storer#clear()
     */
    public synchronized void clear() {
        data.clear();
    }

    public boolean save(StorerDiskArguments args) {
        throw new UnsupportedOperationException( "This is not supported by this implementation");
    }
    
    public boolean load(StorerDiskArguments args) {
        throw new UnsupportedOperationException( "This is not supported by this implementation");
    }
}
