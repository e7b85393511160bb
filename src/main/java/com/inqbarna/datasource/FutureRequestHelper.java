/*
 * Bridges DataSource ticket callbacks to FutureData objects. makeRequest starts a request with
 * this helper as the listener and keeps the future under its ticket. Each callback removes that
 * future and completes or fails it.
 */
package com.inqbarna.datasource;

import java.util.HashMap;

@SuppressWarnings("unused")
public class FutureRequestHelper implements HttpListener {

    private Object dataLock;
    private HashMap<Object, FutureData<?>> requests;
    private DataSource dataSourceInstance;

    public FutureRequestHelper(DataSource instance) {
        dataLock = new Object();
        requests = new HashMap<Object, FutureData<?>>();
        this.dataSourceInstance = instance;
    }

    public Object getDataLock() {
        return dataLock;
    }

    public <V> FutureData<V> makeRequest(Request r, FutureData.DataProcessor<V> processor, V cache) {
        FutureData<V> async;
        // executeRequest and put happen under one lock that the callbacks also take, so a response
        // that arrives before put waits and then finds its future.
        synchronized (dataLock) {
            Object ticket = dataSourceInstance.executeRequest(r, this);
            async = new FutureData<V>(ticket, processor);
            requests.put(async.getKey(), async);
        }
        async.setCache(cache);
        return async;
    }

    @Override
    public void onDataReceived(Object ticket, Response response) {
        FutureData<?> fData;
        synchronized (dataLock) {
            fData = requests.remove(FutureData.Makekey(ticket));
        }

        // A ticket with no stored future is ignored.
        if (fData != null) {
            fData.setDone(response);
        }
    }

    @Override
    public void onErrorOccurred(Object ticket, Exception exception) {
        FutureData<?> fData;
        synchronized (dataLock) {
            fData = requests.remove(FutureData.Makekey(ticket));
        }
        fData.setError(exception);
    }
}
