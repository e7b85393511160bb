/*
 * Runs a batch of requests as one Future task. A subclass supplies the requests; run issues them
 * all through DataSource with this object as listener, then blocks until the last one reports.
 * Each response is converted to V, by computeValue or else Response.get, and paired with its
 * Request, so the list ends up in completion order. A semaphore that starts at zero is released by
 * the callback that empties the pending map. If an end listener is set, it is told after the task
 * finishes, on a separate scheduler thread.
 */
package com.inqbarna.datasource;

import android.util.Log;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("unused")
public abstract class FutureRowRequests<V> implements RunnableFuture<List<Pair<Request, V>>>, HttpListener, Comparable<Runnable>, ItemPriority {

	private static final String TAG = "FutureRow";

	public interface FutureRowEndListener {
		public void OnFutureRowEnded();
	}

	/**
	 * Pending requests keyed by ticket; an empty map means every request has reported.
	 */
	private HashMap<Object, Request> data;
	ArrayList<Pair<Request, V>> result;
	private final Semaphore semaphore = new Semaphore(0);
	private FutureTask<List<Pair<Request,V>>> task;
	private Object dataStore;
	private Class<V> theClass;
	private FutureRowEndListener listener = null;


	public FutureRowRequests(Class<V> clazz) {
		theClass = clazz;
		dataStore = null;

		// A target class that Response reports as unsupported is rejected at construction, not per
		// response.
		if (!Response.isConversionSupported(theClass)) {
			throw new UnsupportedOperationException("This class Cannot handle conversion to: " + theClass.getName());
		}

		data = new HashMap<Object, Request>();
		task = new FutureTask<List<Pair<Request,V>>>(new Callable<List<Pair<Request,V>>>() {
			@Override
			public List<Pair<Request, V>> call() throws Exception {
				// The end listener also fires when doWork returned null for an empty batch or an
				// interrupt.
				List<Pair<Request, V>> result= doWork();
				if (listener != null) {
					notifyFinished();
				}
				return result;
			}
		});
	}

	private List<Pair<Request, V>> doWork() {
		List<Request> requests= getRowRequests();
		// Returns before any waiting, because with no requests no callback would ever release the
		// semaphore.
		if (requests == null || requests.size() == 0) {
			return null;
		}
		// Created before any request is issued, so callbacks always have a list to add to.
		result = new ArrayList<Pair<Request,V>>();

		DataSource ds= DataSource.getInstance();
		// Requests are issued inside the lock, and callbacks also take it, so they cannot see an
		// empty map before all requests are registered; otherwise the first fast response would
		// release the semaphore early.
		synchronized(data) {
			for (Request r : requests) {
				data.put(ds.executeRequest(r, this), r);
			}
		}

		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			// should not happen!
			Log.e("Concurrent", "Semaphore failed to acquire");
			// An interrupt yields a null result even though requests may still be running.
			return null;
		}

		return result;
	}

	private void notifyFinished() {
		// The listener runs on a separate single-thread scheduler about 50 ms later, not on the
		// pool thread; the scheduler ends once it has run.
		ScheduledThreadPoolExecutor executor= (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				listener.OnFutureRowEnded();
			}
		}, 50, TimeUnit.MILLISECONDS);
		executor.shutdown();
	}

	public void storeData(Object data) {
		dataStore = data;
	}

	public void setEndListener(FutureRowEndListener listener) {
		this.listener = listener;
	}

	public abstract List<Request> getRowRequests();

	public Object getStoredData() {
		return dataStore;
	}

	@Override
	public void run() {
		task.run();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	@Override
	public List<Pair<Request, V>> get() throws InterruptedException,
	ExecutionException {
		return task.get();
	}

	@Override
	public List<Pair<Request, V>> get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return task.get(timeout, unit);
	}

	@Override
	public boolean isCancelled() {
		return task.isCancelled();
	}

	@Override
	public boolean isDone() {
		return task.isDone();
	}

	@Override
	public void onDataReceived(Object ticket, Response response) {
		boolean last;
		Request elem;
		Pair<Request, V> p;

		synchronized (data) {
			elem = data.remove(ticket);
			last = data.isEmpty();
		}

		if (elem != null) {
			// A 404 still records the request, with a null value.
			if (response.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				Log.e(TAG, String.format("requested URL (%s) returned not found Code", response.getUrl()));
				p = new Pair<Request, V>(elem, null);
				synchronized(this.result) {
					this.result.add(p);
				}
			} else {
				try {
					V computed = computeValue(response);
					// computeValue takes precedence; if it returns null, the generic conversion to
					// the class given at construction is used.
					V second = computed != null ? computed : response.get(theClass);
					p= new Pair<Request, V>(elem, second);
					synchronized (this.result) {
						this.result.add(p);
					}
				} catch (Exception e) {
					// A decoding failure leaves this request out of the result list, but it still
					// counts toward completion.
					Log.e(TAG, "Invalid decoding of " + response.getUrl() + " as " + theClass.toString());
					// not added on purpose
				}
			}
		}

		// Only the callback that emptied the map releases the semaphore, so doWork wakes only
		// after every request has reported.
		if (last) {
			semaphore.release();
		}
	}

	/**
	 * Hook for subclasses; returning null keeps the default conversion.
	 */
	protected V computeValue(Response r) {
		return null;
	}

	@Override
	public void onErrorOccurred(Object ticket, Exception exception) {
		boolean last;
		Request elem;

		synchronized (data) {
			elem = data.remove(ticket);
			last= data.isEmpty();
		}

		Log.e(TAG, "Error getting request: "+elem.getUrl(), exception);

		// A failed request is kept with a null value, like a 404.
		Pair<Request, V> p= new Pair<Request, V>(elem, null);

		synchronized (this.result) {
			this.result.add(p);
		}

		if (last) {
			semaphore.release();
		}
	}

	@Override
	public int getPriority() {
		// Rows sort behind normal and high-priority work in the DataSource queue.
		return LOW_PRIORITY;
	}

	@Override
	public int compareTo(Runnable another) {
		try {
			// Lower values order first: this row (10) against a task with priority 0 gives 10, so
			// the other task runs first. A task that is not an ItemPriority makes this return 1,
			// so this row sorts after it.
			return getPriority() - ((ItemPriority) another).getPriority();
		} catch (ClassCastException e) {
			return 1;
		}
	}

}
