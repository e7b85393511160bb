/*
 * Describes one HTTP call. The constructor stores the named parameters, fills any "/:name" URL
 * segments from them and keeps the rest in the parameter map for the runner. DataSource reads the
 * method, headers, priority and the cache, debug and certificate flags when it builds the runner.
 */
package com.inqbarna.datasource;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class Request {

	/**
	 * toString yields the HTTP verb, which DataSource passes to the runner as the method string.
	 */
	public static enum RequestMethod {
		GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

		private final String name;

		private RequestMethod(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Same scale as ItemPriority, where lower values run earlier; new requests default to
	 * NORMAL_PRIORITY.
	 */
	public static final int	HIGH_PRIORITY = 0;
	public static final int	NORMAL_PRIORITY = 5;
	public static final int	LOW_PRIORITY = 10;
	
	private final String url;
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private final RequestMethod requestMethod;
	private final boolean forceNoCache;

	private List<Pair<String, String>> headers;
	private int priority = NORMAL_PRIORITY;
	private boolean enableDebug = false;
	private boolean trustCertificates = false;

	public Request(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod) {
		this(patternUrl, parameters, requestMethod, null, false);
	}

	public Request(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod, List<Pair<String, String>> heads) {
		this(patternUrl, parameters, requestMethod, heads, false);
	}

	public Request(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod, boolean avoidCache) {
		this(patternUrl, parameters, requestMethod, null, avoidCache);
	}

	public Request(String patternUrl, List<Pair<String, Object>> parameters, RequestMethod requestMethod, List<Pair<String, String>> heads, boolean avoidCache) {

		if(parameters != null) {
			for(Pair<String, Object> p : parameters) {
				// A repeated name throws IllegalStateException instead of letting the later value
				// win.
				Object old = this.parameters.put(p.first, p.second);
				if(old != null) {
					throw new IllegalStateException("There are two or more parameters with the name " + p.first);
				}

			}
		}

		// Runs after the map is filled, because buildUrl consumes the parameters it places in the
		// path.
		this.url = buildUrl(patternUrl, this.parameters);
		this.requestMethod = requestMethod;
		this.headers = heads;
		this.forceNoCache = avoidCache;
	}

	public static Request get(String url) {
		return new Request(url, null, RequestMethod.GET);
	}

	public static Request get(String patternUrl, List<Pair<String, Object>> parameters) {
		return new Request(patternUrl, parameters, RequestMethod.GET);
	}

	// CONSTRUCTOR HELPER

	// Replaces each "/:name" segment with the matching parameter, which is then removed from the map
	private String buildUrl(String patternUrl, Map<String, Object> parameters) {

		// The group captures everything after ':' up to the next slash; for example,
		// "/users/:id/posts" with id 42 becomes "/users/42/posts", and id is no longer a
		// parameter.
		Pattern pattern = Pattern.compile("/:([^/]+)");
		Matcher matcher = pattern.matcher(patternUrl);

		// The matcher scans the original pattern, so reassigning patternUrl below does not disturb
		// the search.
		while(matcher.find()) {

			String match = matcher.group(1);
			Object sVal = parameters.remove(match);

			// A placeholder with no matching parameter stays in the URL as written.
			if(sVal != null) {
				// Quoting makes regex characters in the name, and '$' or '\' in the value,
				// literal. The lookahead stops "/:id" from also matching inside "/:idx", and every
				// identical placeholder is replaced at once.
				patternUrl = patternUrl.replaceAll(Pattern.quote(matcher.group()) + "(?=/|$)", Matcher.quoteReplacement("/" + sVal.toString()));
			}
		}

		return patternUrl;
	}

	// PUBLIC METHODS

	public String getUrl() {
		return url;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public RequestMethod getRequestMethod() {
		return requestMethod;
	}

	public List<Pair<String, String>> getHeaders() {
		// May be null when no headers were given; addHeader creates the list on first use.
		return headers;
	}

	// PROTECTED SETTER

	protected void setHeaders(List<Pair<String, String>> heads) {
		this.headers = heads;
	}

	protected void addHeader(String key, String value) {

		if(this.headers == null) {
			headers = new ArrayList<Pair<String, String>>();
		}

		headers.add(new Pair<String, String>(key, value));
	}

	protected void setEnableDebug(boolean value) {
		enableDebug = value;
	}

	protected void setTrustCertificates(boolean value) {
		trustCertificates = value;
	}

	// PUBLIC GETTER

	public boolean hasEnableDebug() {
		return enableDebug;
	}

	public boolean hasEnableTrustCertificates() {
		return trustCertificates;
	}

	public boolean isNecessaryForceNoCache() {
		return forceNoCache;
	}

	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
