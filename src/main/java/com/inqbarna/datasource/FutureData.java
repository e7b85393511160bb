/*
 * One-shot Future for the processed result of a single request. setDone runs the DataProcessor on
 * the Response and marks the future finished; setError marks it canceled and keeps the failure.
 * Both wake any thread blocked in get through the shared lock and condition, then notify
 * JobDoneListeners after releasing the lock. cancel does nothing, so a wait ends only through
 * completion, an error or a timeout.
 */
package com.inqbarna.datasource;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
public class FutureData<V> implements Future<V>{

    private Object ticket;
    /**
     * Guards finished, canceled and interceptedException; endCondition is signalled whenever
     * either flag is set.
     */
    private final Lock lock  = new ReentrantLock();
    private final Condition endCondition = lock.newCondition();
    private boolean finished  = false;
    private boolean canceled  = false;
    private V result    = null;
    private V cachedData = null;

    public interface DataProcessor<V> {
        public V ProcessResult(Response r) throws Exception;
    }

    public interface JobDoneListener<V> {
        public void OnJobDone(FutureData<V> data);
        public void OnJobCanceled(FutureData<V> data);
    }

    private DataProcessor<V> processor;
    /**
     * Copy-on-write, so notification loops iterate over a snapshot and listeners may be added or
     * removed meanwhile without ConcurrentModificationException.
     */
    private List<JobDoneListener<V>> listeners;
    private Exception interceptedException = null;

    public FutureData(Object ticket, DataProcessor<V> processor) {
        this.ticket = ticket;
        this.listeners = new CopyOnWriteArrayList<JobDoneListener<V>>();
        this.processor = processor;
        this.interceptedException = null;
    }

    public void addListener(JobDoneListener<V> l) {
        if (l != null) {
            listeners.add( l );
            // A listener added after the outcome is known is told at once, so late registration
            // still gets its callback.
            if (isDone()) {
                l.OnJobDone(this);
            } else if (isCancelled()) {
                l.OnJobCanceled(this);
            }
        }
    }

    public Exception getException() {
        lock.lock();
        Exception retVal = interceptedException;
        lock.unlock();
        return retVal;
    }

    public void setCache(V cacheData) {
        this.cachedData = cacheData;
    }

    /**
     * Returns the cached value and clears it; a second call gets null until setCache is called
     * again.
     */
    public V getCache() {
        V retVal = cachedData;
        cachedData = null;
        return retVal;
    }

    public void removeListener(JobDoneListener<V> l) {
        listeners.remove(l);
    }

    private void NotifySuccess() {
        for ( JobDoneListener<V> l : listeners) {
            l.OnJobDone(this);
        }
    }

    private void NotifyCancelation() {
        for ( JobDoneListener<V> l : listeners) {
            l.OnJobCanceled(this);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Always returns false and changes no state; a running request cannot be stopped through
        // this future.
        return false;
    }

    @Deprecated
    public void setError() {
        lock.lock();
        // With no exception recorded, get() later throws an ExecutionException whose cause is
        // null.
        canceled = true;
        endCondition.signalAll();
        lock.unlock();
        // Listeners run after unlock, so a slow listener does not hold the lock that get and
        // isDone need.
        NotifyCancelation();
    }

    public void setError(Exception e) {
        lock.lock();
        canceled = true;
        endCondition.signalAll();
        interceptedException = e;
        lock.unlock();
        NotifyCancelation();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        lock.lock();
        try {
            // The loop guards against spurious wakeups; waiting goes on until either flag is set.
            while(!finished && !canceled) {
                endCondition.await();
            }            
            if(canceled) {
                // The failure given to setError becomes the cause, so callers read it with
                // getCause.
                throw new ExecutionException("Process has been aborted before finishing", interceptedException);
            }
        } finally {
            lock.unlock();
        }

        // setDone writes result before it takes the lock and sets finished, so reading it after
        // holding this lock sees the processed value.
        return result;
    }

    public Object getKey() {
        return Makekey(ticket);
    }

    public static Object Makekey(Object ticket) {
        return ticket;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {

        lock.lock();
        try {
            long nanos = unit.toNanos(timeout);
            while(!finished && !canceled) {
                if(nanos <= 0) {
                    throw new TimeoutException();
                }
                // awaitNanos returns the time still left, so the total wait stays within the
                // timeout across wakeups; for example, with 1 second given and 400 ms spent, about
                // 600 ms remain for the next wait.
                nanos = endCondition.awaitNanos(nanos);
            }
            if(canceled) {
                // Unlike get(), a canceled future here throws CancellationException and does not
                // carry the intercepted exception.
                throw new CancellationException("Process has been aborted before finishing");
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        lock.lock();
        boolean result = canceled;
        lock.unlock();
        return result;
    }

    @Override
    public boolean isDone() {
        lock.lock();
        boolean res = finished;
        lock.unlock();
        return res;
    }

    public void setDone(Response r) {
        // A null response changes nothing: the future stays pending and waiters keep blocking.
        if(r != null) {
            try {
                this.result = processor.ProcessResult(r);
                lock.lock();
                finished = true;
                endCondition.signalAll();
                lock.unlock();
                NotifySuccess();
            } catch (Exception e) {
                // A processor failure becomes an error outcome, so get throws instead of returning
                // a partial result.
                setError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        if (o != null && o.getClass().equals(getClass())) {
            FutureData<V> oData = (FutureData<V>) o;
            // Equality and hash use only the ticket, so two futures for the same ticket are equal
            // whatever their state.
            return oData.ticket.equals(ticket);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ticket.hashCode();
    }
}
