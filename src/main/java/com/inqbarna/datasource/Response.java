package com.inqbarna.datasource;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP answer as QueryRunner received it: the URL it came from, the status code (error codes
 * included) and the whole body. Text is read as UTF-8.
 */
public class Response {

	private static final Charset	UTF8	= Charset.forName("UTF-8");

	/**
	 * The types get() can turn the body into.
	 */
	private static final Class<?>[]	SUPPORTED_CLASSES	= {
			String.class, JSONObject.class, JSONArray.class, byte[].class, Bitmap.class
	};

	private final String	url;
	private final int		responseCode;
	private final byte[]	body;

	Response(String url, int responseCode, byte[] body) {
		this.url = url;
		this.responseCode = responseCode;
		this.body = body;
	}

	public String getUrl() {
		return url;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Parses the body as a JSON object. A body that is empty or not an object throws.
	 */
	public JSONObject getJSON() throws JSONException {
		return new JSONObject(getString());
	}

	/**
	 * Decodes the body as an image drawn at the given density (160 for mdpi images, 320 for
	 * xhdpi), so the drawable is scaled to the screen of res. Returns null when the body is not an
	 * image.
	 */
	public Drawable getDrawable(Resources res, int density) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = density;
		Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, options);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(res, bitmap);
	}

	public static boolean isConversionSupported(Class<?> clazz) {
		for (Class<?> c : SUPPORTED_CLASSES) {
			if (c.equals(clazz)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts the body to one of the types isConversionSupported accepts. A Bitmap is null when
	 * the body is not an image; other types throw UnsupportedOperationException.
	 */
	public <T> T get(Class<T> clazz) throws JSONException {
		Object value;
		if (clazz.equals(String.class)) {
			value = getString();
		} else if (clazz.equals(JSONObject.class)) {
			value = getJSON();
		} else if (clazz.equals(JSONArray.class)) {
			value = new JSONArray(getString());
		} else if (clazz.equals(byte[].class)) {
			value = body;
		} else if (clazz.equals(Bitmap.class)) {
			value = BitmapFactory.decodeByteArray(body, 0, body.length);
		} else {
			throw new UnsupportedOperationException("Cannot convert a response to " + clazz.getName());
		}
		return clazz.cast(value);
	}

	private String getString() {
		return new String(body, UTF8);
	}
}
