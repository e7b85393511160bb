/*
 * Process-wide singleton that runs HTTP requests on a fixed-size thread pool and routes each
 * outcome back to listeners by ticket. Construction installs an HTTP response cache, trying the
 * platform class through reflection and then a library fallback, and can also install a cookie
 * handler. initInstance must run once before getInstance. executeRequest wraps a Request in a
 * QueryRunner, records it in the ticket map, observes it and queues it. update runs when the
 * runner notifies; it removes the entry and passes the outcome to the listeners.
 */
package com.inqbarna.datasource;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class DataSource implements Observer {

	/**
	 * Default pool size; the four-argument initInstance uses it as both the core and the maximum
	 * thread count.
	 */
	private static final int				DEFAULT_MAXIMUM_NUMBER_OF_PARALLEL_REQUESTS	= 5;
	private static final String				TAG						= "DataSource";

	private final Context					context;

	private ThreadPoolExecutor				executor;
	/**
	 * Non-null only when cookie handling was requested but the platform CookieManager could not be
	 * installed; that one set is then handed to every QueryRunner.
	 */
	private final Set<String>				cookies;
	/**
	 * Maps each ticket to its running request and listeners; access is synchronized on the map
	 * itself because callers and runner callbacks reach it from different threads.
	 */
	private final Map<Object, RequestRunning>	requests;

	/**
	 * True only when the platform HttpResponseCache installed, and getStats then reads its
	 * counters by reflection. If both cache setups fail, cacheImpl stays null and getStats returns
	 * zeros.
	 */
	private boolean							nativeVersion;
	private Object							cacheImpl;

	private static DataSource				instance;

	/**
	 * Ticket counter shared by all instances and advanced only inside the synchronized nextId, so
	 * tickets run 0, 1, 2 and so on without duplicates.
	 */
	private static long						sid						= 0;

	private DataSource(Context context, long httpCacheSize, File cacheDir, boolean handleCookies, final int maximumNumberOfParallelRequest) {
		this.nativeVersion = false;
		this.cacheImpl = null;
		
		// Keeps the application context, so the singleton does not hold on to the Activity or
		// Service that was passed in.
		this.context = context.getApplicationContext();

		// A cache size of 0 or less skips cache setup entirely.
		if (httpCacheSize > 0) {
			File httpCacheDir = new File(cacheDir, "http");
			try {
				// Looked up by name so this also runs on platforms without the class; install is
				// static, hence the null target passed to invoke.
				Class<?> clazz = Class.forName("android.net.http.HttpResponseCache");
				Method install = clazz.getMethod("install", File.class, long.class);
				cacheImpl = install.invoke(null, httpCacheDir, httpCacheSize);
				nativeVersion = true;
			} catch (Exception httpResponseCacheNotAvailable) {
				Log.d(TAG,
						"android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");
				// Fallback cache from the imported library; if this also fails, only an error is
				// logged and requests run uncached.
				try {
					cacheImpl = com.integralblue.httpresponsecache.HttpResponseCache.install(
							httpCacheDir, httpCacheSize);
				} catch (Exception e) {
					Log.e(TAG, "Failed to set up com.integralblue.httpresponsecache.HttpResponseCache", e);
				}
			}
		}
		boolean cookieCacheMock = false;
		if (handleCookies) {
			try {
				// Built reflectively with a null store, which makes CookieManager use its
				// in-memory default, and with the ACCEPT_ALL policy; setDefault makes it apply to
				// every HttpURLConnection in the process.
				Constructor<?> constructor = Class.forName("java.net.CookieManager").getConstructor(
						Class.forName("java.net.CookieStore"), Class.forName("java.net.CookiePolicy"));
				CookieHandler cookieManager = (CookieHandler) constructor.newInstance(
						null,
						Class.forName("java.net.CookiePolicy").getField("ACCEPT_ALL").get(null)
				);
				CookieHandler.setDefault(cookieManager);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(
						TAG,
						"java.net.CookieManager not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");
				cookieCacheMock = true;
			}
		}
		
		if (cookieCacheMock) {
			cookies = new HashSet<String>();
		} else {
			cookies = null;
		}
		
		requests = new HashMap<Object, DataSource.RequestRunning>();
		
		// Core equals maximum, so threads never time out despite the 60-second keep-alive, and the
		// unbounded queue holds every task beyond the running ones. PriorityBlockingQueue hands
		// out its least element first and needs each queued task to be Comparable.
		executor = new ThreadPoolExecutor(maximumNumberOfParallelRequest, maximumNumberOfParallelRequest,
				60L, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>()
				);
	}

	/**
	 * Initializes the singleton. This should be the first thing you call in on your
	 * Application.onCreate().
	 *
	 * @param context
	 * @param httpCacheSize The maximum size of the cache in bytes or 0 to disable HTTP caching.
	 * @param cacheDir The cache directory in which to create the HTTP cache.
	 * @param handleCookies iff true, cookies set by the server will be stored and resent accordingly.
	 */
	public static synchronized void initInstance(Context context, long httpCacheSize, File cacheDir, boolean handleCookies) {
		// A second call throws instead of replacing the instance, so existing tickets and
		// listeners stay with one pool.
		if (instance != null) {
			throw new RuntimeException("Call only once initInstance()");
		}
		instance = new DataSource(context, httpCacheSize, cacheDir, handleCookies, DEFAULT_MAXIMUM_NUMBER_OF_PARALLEL_REQUESTS);
	}

	/**
	 * Same as the overload above, but with an explicit pool size used as both core and maximum.
	 */
	public static synchronized void initInstance(Context context, long httpCacheSize, File cacheDir, boolean handleCookies, final int maximumNumberOfParallelRequest) {
		if (instance != null) {
			throw new RuntimeException("Call only once initInstance()");
		}
		instance = new DataSource(context, httpCacheSize, cacheDir, handleCookies, maximumNumberOfParallelRequest);
	}

	public static synchronized DataSource getInstance() {
		if (instance == null) {
			throw new RuntimeException("Call before initInstance()");
		}
		return instance;
	}

	/**
	 * Returns {request count, network count, hit count}. On the platform path, a failed lookup
	 * leaves any remaining entries at 0; without a cache all are 0.
	 */
	public int[] getStats() {
		int[] retval = new int[3];
		if (nativeVersion) {
			try {
				Class<?> clazz = Class.forName("android.net.http.HttpResponseCache");
				Method getRequestCount = clazz.getMethod("getRequestCount", (Class<?>[]) null);
				Method getNetworkCount = clazz.getMethod("getNetworkCount", (Class<?>[]) null);
				Method getHitCount = clazz.getMethod("getHitCount", (Class<?>[]) null);
				retval[0] = (Integer) getRequestCount.invoke(cacheImpl, (Object[]) null);
				retval[1] = (Integer) getNetworkCount.invoke(cacheImpl, (Object[]) null);
				retval[2] = (Integer) getHitCount.invoke(cacheImpl, (Object[]) null);
			} catch (Exception e) {
				Log.d(TAG, "Error getting cache stats", e);
			}
		} else if (cacheImpl != null) {
			// Here cacheImpl came from the library fallback, so it is cast and queried directly.
			com.integralblue.httpresponsecache.HttpResponseCache cache = (com.integralblue.httpresponsecache.HttpResponseCache) cacheImpl;
			retval[0] = cache.getRequestCount();
			retval[1] = cache.getNetworkCount();
			retval[2] = cache.getHitCount();
		}
		return retval;
	}
	
	/**
	 * Enqueue a request for execution.
	 * 
	 * @param request Request to enqueue
	 * @return ticket for this request, which is also returned to listeners
	 */
	public Object executeRequest(Request request) {
		return executeRequest(request, null);
	}

	/**
	 * Row tasks go straight to the pool; their results reach the caller through the row's own
	 * Future, not through the ticket map.
	 */
	public void executeFutureRow(FutureRowRequests<?> frow) {
		executor.execute(frow);
	}

	public Object executeRequest(Request request, HttpListener listener) {
		// This ticket identifies the request in the map, in listener callbacks and in forceStop.
		Object ticket = nextId();

		QueryRunner qr= new QueryRunner(
				context,
				request.getPriority(),
				request.getUrl(),
				request.getRequestMethod().toString(),
				request.getParameters(),
				request.getHeaders(),
				request.isNecessaryForceNoCache(),
				ticket,
				request.hasEnableDebug(),
				request.hasEnableTrustCertificates()
		);

		// The entry is stored before the runner is queued, so a runner that finishes at once still
		// finds its ticket in update.
		synchronized(requests) {
			requests.put(ticket, new RequestRunning(qr, request, listener));
		}

		// The observer is attached before execute so no completion notice is missed; update
		// detaches it again.
		qr.addObserver(this);
		// Each runner gets the shared cookie set only in the cookie fallback mode.
		if (cookies != null) {
			qr.setCookies(cookies);
		}
		executor.execute(qr);
		return ticket;
	}
	
	public int getMaximumNumberOfParallelRequests() {
		return executor.getMaximumPoolSize();
	}

	public void setMaximumNumberOfParallelRequests(int maximumNumberOfParallelRequest) {
		// Order matters: ThreadPoolExecutor rejects a maximum below the current core size. So the
		// core is first lowered to the new value if needed, then the maximum is set, then the core
		// is raised to match. Example: going from 5 to 3 gives core 3 and max 3; going from 5 to 8
		// keeps core 5, sets max 8, then sets core 8. A value below 1 makes the executor throw
		// IllegalArgumentException.
		executor.setCorePoolSize(Math.min(executor.getCorePoolSize(), maximumNumberOfParallelRequest));
		executor.setMaximumPoolSize(maximumNumberOfParallelRequest);
		executor.setCorePoolSize(maximumNumberOfParallelRequest);
	}
	
	public void forceStop(Object ticket) {
		
		RequestRunning rinfo = null;
		
		// Only the lookup is synchronized; a ticket that already finished or was never issued is
		// ignored.
		synchronized(requests) {
			rinfo = requests.get(ticket);
		}
		
		if(rinfo != null) {
			rinfo.getQueryRunner().forceStop();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {
		// Runs on whichever thread the QueryRunner notifies from, so listeners are called on that
		// thread, not on the caller's.
		if(observable instanceof QueryRunner) {
			observable.deleteObserver(this);
			// The payload is (ticket, outcome). A Response means success. An Exception or null
			// means failure, so listeners may receive a null exception. Any other type throws.
			Pair<Object, Object> resptick = (Pair<Object, Object>) data;
			
			RequestRunning rr = null;
			
			synchronized(requests) {
				// The entry is removed before dispatch, so a repeated notification for the same
				// ticket finds nothing and calls no listener.
				rr = requests.remove(resptick.first);
			}
			
			if(rr != null) {			
				if(resptick.second instanceof Response) {
					for(HttpListener l : rr.getListeners()) {
						l.onDataReceived(resptick.first, (Response) resptick.second);
					}
					
				} else if(resptick.second instanceof Exception || resptick.second == null) {
					for(HttpListener r : rr.getListeners()) {
						r.onErrorOccurred(resptick.first, (Exception) resptick.second);
					}
				} else {
					throw new RuntimeException();
				}
			}
		}
	}

	private static synchronized Object nextId() {
		return Long.valueOf(sid++);
	}
	
	/**
	 * Holds what is needed after the request is queued: the runner for forceStop, plus the request
	 * and its listeners for update.
	 */
	private class RequestRunning {		
		private final QueryRunner queryRunner;
		private final Request request;
		private final List<HttpListener> listeners;
		
		public RequestRunning(QueryRunner queryRunner, Request request, HttpListener listener) {
			this.queryRunner = queryRunner;
			this.request = request;
			
			this.listeners = new ArrayList<HttpListener>();
			
			// A null listener is skipped, so a request started without one keeps an empty list and
			// update notifies nobody.
			if(listener != null) {			
				this.listeners.add(listener);
			}
		}
		
		public RequestRunning(QueryRunner queryRunner, Request request) {
			this(queryRunner, request, null);
		}
		
		public void addListener(HttpListener listener) {
			if(listener == null) {
				throw new NullPointerException("The listener can't be null.");
			}
			
			this.listeners.add(listener);
		}
		
		public QueryRunner getQueryRunner() {
			return queryRunner;
		}
		
		public Request getRequest() {
			return request;
		}
		
		public List<HttpListener> getListeners() {
			return listeners;
		}
	}
}
