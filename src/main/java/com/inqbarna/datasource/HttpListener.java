/*
 * Receives each request's outcome by ticket; the exception may be null.
 */
package com.inqbarna.datasource;

@SuppressWarnings("unused")
public interface HttpListener {

	public void onDataReceived(Object ticket, Response response);
	public void onErrorOccurred(Object ticket, Exception exception);
}
