/*
 * Sends one blocking HTTP GET with a new DefaultHttpClient per call. Any exception, from a
 * malformed url to a refused connection, is logged and turned into a null response, so callers
 * check for null and then the status.
 */
package com.huawei.hiad.android.request;

import android.content.Context;

import com.huawei.hiad.android.util.JuAdLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An HTTP GET with Apache HttpClient.
 */
public class HttpGetRequest {
	private static final String TAG = "HttpGetRequest";

	public HttpGetRequest(Context context) {
	}

	/**
	 * @return the response, or null when the request fails.
	 */
	public HttpResponse get(String url) {
		try {
			return new DefaultHttpClient().execute(new HttpGet(url));
		} catch (Exception e) {
			JuAdLog.v(TAG, "get " + url + " failed: " + e);
			return null;
		}
	}
}
