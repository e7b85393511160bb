package com.inqbarna.datasource;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Runs one Request on DataSource's executor and tells its observers the outcome as
 * Pair(ticket, Response) for any HTTP answer, error statuses included, or Pair(ticket, Exception)
 * when no answer could be read. After forceStop nothing is delivered, and a runner still waiting
 * in the queue does not connect at all.
 */
class QueryRunner extends Observable implements Runnable, Comparable<Runnable>, ItemPriority {

	private static final String		TAG				= "QueryRunner";
	private static final String		CHARSET			= "UTF-8";
	private static final int		TIMEOUT_MILLIS	= 30000;

	/**
	 * Creation order, so runners of equal priority leave the queue in the order they were made.
	 */
	private static final AtomicLong	sequencer		= new AtomicLong();

	private final int							priority;
	private final String						url;
	private final String						method;
	private final Map<String, Object>			params;
	private final List<Pair<String, String>>	headers;
	private final boolean						forceNoCache;
	private final Object						ticket;
	private final boolean						debug;
	private final boolean						trustCertificates;
	private final long							sequence;

	private Set<String>							cookies;

	/**
	 * Guards stopped and the delivery to observers, so once forceStop returns no observer is
	 * called any more.
	 */
	private final Object						stopLock		= new Object();
	private boolean								stopped			= false;
	private volatile HttpURLConnection			connection;

	/**
	 * The context is not needed to run the request; DataSource hands it to every runner.
	 */
	public QueryRunner(Context context, int priority, String url, String method, Map<String, Object> params,
			List<Pair<String, String>> headers, boolean forceNoCache, Object ticket, boolean debug,
			boolean trustCertificates) {
		this.priority = priority;
		this.url = url;
		this.method = method;
		this.params = params;
		this.headers = headers;
		this.forceNoCache = forceNoCache;
		this.ticket = ticket;
		this.debug = debug;
		this.trustCertificates = trustCertificates;
		this.sequence = sequencer.getAndIncrement();
	}

	/**
	 * The set is shared by every runner of the DataSource: its cookies are sent, and the
	 * Set-Cookie answers are stored back in it as "name=value", replacing a cookie of the same
	 * name.
	 */
	public void setCookies(Set<String> cookies) {
		this.cookies = cookies;
	}

	/**
	 * Stops delivery for good. A running request is also disconnected, so its thread is freed
	 * early.
	 */
	public void forceStop() {
		synchronized (stopLock) {
			stopped = true;
		}
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		deleteObservers();
	}

	private boolean isStopped() {
		synchronized (stopLock) {
			return stopped;
		}
	}

	@Override
	public void run() {
		if (isStopped()) {
			return;
		}

		Object result;
		try {
			result = execute();
		} catch (Exception e) {
			result = e;
		} finally {
			connection = null;
		}

		synchronized (stopLock) {
			if (stopped) {
				return;
			}
			setChanged();
			notifyObservers(new Pair<Object, Object>(ticket, result));
		}
	}

	private Response execute() throws IOException, GeneralSecurityException {
		boolean paramsInBody = "POST".equals(method) || "PUT".equals(method);
		String query = buildQuery();

		String fullUrl = url;
		if (!paramsInBody && query.length() > 0) {
			fullUrl += (url.indexOf('?') >= 0 ? "&" : "?") + query;
		}

		if (debug) {
			Log.d(TAG, method + " " + fullUrl + (paramsInBody ? " body: " + query : "")
					+ (headers != null ? " headers: " + headers : ""));
		}

		HttpURLConnection c = (HttpURLConnection) new URL(fullUrl).openConnection();
		connection = c;
		try {
			if (trustCertificates && c instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) c);
			}
			c.setRequestMethod(method);
			c.setConnectTimeout(TIMEOUT_MILLIS);
			c.setReadTimeout(TIMEOUT_MILLIS);
			if (forceNoCache) {
				c.setUseCaches(false);
				c.setRequestProperty("Cache-Control", "no-cache");
			}
			String cookieHeader = getCookieHeader();
			if (cookieHeader != null) {
				c.setRequestProperty("Cookie", cookieHeader);
			}

			byte[] body = null;
			if (paramsInBody) {
				body = query.getBytes(CHARSET);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			}
			// The request's own headers come last, so they win over the ones set above.
			if (headers != null) {
				for (Pair<String, String> h : headers) {
					c.setRequestProperty(h.first, h.second);
				}
			}

			if (body != null) {
				c.setDoOutput(true);
				c.setFixedLengthStreamingMode(body.length);
				OutputStream os = c.getOutputStream();
				try {
					os.write(body);
				} finally {
					os.close();
				}
			}

			int code = c.getResponseCode();
			storeCookies(c.getHeaderFields());

			// Error statuses have their body on the error stream, which is null when there is none.
			InputStream is = code >= HttpURLConnection.HTTP_BAD_REQUEST ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (is != null) {
				try {
					IQUtils.copyStream(is, bytes);
				} finally {
					is.close();
				}
			}

			if (debug) {
				Log.d(TAG, "Answer " + code + " (" + bytes.size() + " bytes) from " + fullUrl);
			}
			return new Response(c.getURL().toString(), code, bytes.toByteArray());
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Builds name=value pairs joined with '&', both URL-encoded. Numbers and booleans are sent
	 * through toString(), and a null value is sent empty ("name=").
	 */
	private String buildQuery() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=');
				if (e.getValue() != null) {
					sb.append(URLEncoder.encode(e.getValue().toString(), CHARSET));
				}
			}
		}
		return sb.toString();
	}

	private String getCookieHeader() {
		if (cookies == null) {
			return null;
		}
		synchronized (cookies) {
			if (cookies.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (String cookie : cookies) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(cookie);
			}
			return sb.toString();
		}
	}

	/**
	 * Header names are matched ignoring case, as servers write "Set-Cookie" in different ways.
	 */
	private void storeCookies(Map<String, List<String>> headerFields) {
		if (cookies == null) {
			return;
		}
		for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				storeCookies(header.getValue());
			}
		}
	}

	private void storeCookies(List<String> setCookies) {
		synchronized (cookies) {
			for (String setCookie : setCookies) {
				// Only "name=value" is kept; attributes such as Path or Expires are dropped.
				String cookie = setCookie.split(";", 2)[0].trim();
				int eq = cookie.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				String prefix = cookie.substring(0, eq + 1);
				for (Iterator<String> it = cookies.iterator(); it.hasNext();) {
					if (it.next().startsWith(prefix)) {
						it.remove();
					}
				}
				cookies.add(cookie);
			}
		}
	}

	/**
	 * Only for requests that asked for it: any certificate and any host name are accepted.
	 */
	private static void trustAll(HttpsURLConnection c) throws GeneralSecurityException {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				// Accepts every chain: nothing to check.
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				// Accepts every chain: nothing to check.
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustAll, new SecureRandom());
		c.setSSLSocketFactory(sslContext.getSocketFactory());
		c.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	@Override
	public int getPriority() {
		return priority;
	}

	/**
	 * Lower numbers run first, against any ItemPriority (FutureRowRequests too). Between runners
	 * of equal priority the older one runs first. A Runnable without ItemPriority is placed ahead
	 * of this one, as FutureRowRequests does.
	 */
	@Override
	public int compareTo(Runnable another) {
		if (!(another instanceof ItemPriority)) {
			return 1;
		}
		int byPriority = priority - ((ItemPriority) another).getPriority();
		if (byPriority != 0 || !(another instanceof QueryRunner)) {
			return byPriority;
		}
		long otherSequence = ((QueryRunner) another).sequence;
		return sequence < otherSequence ? -1 : (sequence == otherSequence ? 0 : 1);
	}
}
