/*
 * Builds ad requests and action reports for one ad id and sends them with HttpGetRequest.
 * requestAdContent fills JuAdUtil.requestUrl with the ad id, OS release, ad view size, network
 * type, encoded device id and SDK version. It blocks until the reply, so it has to run off the
 * main thread, while submitAdAction starts a thread of its own. The Context is held weakly:
 * hasSameApp and getLocationData return early once it has been collected. The last position lives
 * in the static JuAdUtil.cachedPositionInfo, shared by every instance.
 */
package com.huawei.hiad.android.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.hiad.android.data.PositionInfo;
import com.huawei.hiad.android.request.HttpGetRequest;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the ad server for one ad id: asks for ads, reports what the user did, and gathers what a
 * request carries.
 */
public class JuAdManager {
	private static final String TAG = "JuAdManager";

	private static final String[] PERMISSIONS = { Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private WeakReference<Context> contextReference;
	private String adId;

	public JuAdManager(WeakReference<Context> contextReference, String adId) {
		this.contextReference = contextReference;
		this.adId = adId;
	}

	/**
	 * Asks the ad server for an ad. A non-empty serverUrl stands in place of the default address at
	 * the front of JuAdUtil.requestUrl.
	 *
	 * @return the banner url with its HIAD parameters, or null or "" when there is no ad.
	 */
	public String requestAdContent(String serverUrl, Context context) {
		String format = JuAdUtil.requestUrl;
		if (!TextUtils.isEmpty(serverUrl)) {
			format = serverUrl + format.substring(format.indexOf('/', "http://".length()));
		}
		// The placeholders in requestUrl must take these seven values in this order.
		String url = String.format(format, adId, Build.VERSION.RELEASE, JuAdUtil.getAdViewHeight(),
				JuAdUtil.getAdViewWidth(), getNetType(context), JuAdUtil.getEncodedDeviceId(context),
				JuAdUtil.SDK_VERSION);
		JuAdLog.v(TAG, "requestAdContent url = " + url);

		HttpResponse resp = new HttpGetRequest(context).get(url);
		// A failed request, which comes back as null, and any status but 200 both mean no ad.
		if (resp == null || resp.getStatusLine().getStatusCode() != 200) {
			return null;
		}
		try {
			// The body is trimmed, so a reply of only whitespace comes back empty.
			return EntityUtils.toString(resp.getEntity()).trim();
		} catch (IOException e) {
			JuAdLog.v(TAG, "requestAdContent failed: " + e);
			return null;
		}
	}

	private String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives an empty type, and a non-mobile network reports its type name,
		// such as WIFI. A mobile network is bucketed by its subtype.
		if (info == null) {
			return "";
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return info.getTypeName();
		}
		// The five older subtypes count as 2G; every other mobile subtype, including unknown ones,
		// counts as 3G.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return JuAdUtil.NET_TYPE_2G;
		default:
			return JuAdUtil.NET_TYPE_3G;
		}
	}

	/**
	 * Reports an ad action to the given url on its own thread.
	 */
	public void submitAdAction(final String url) {
		// Null or empty urls are dropped before any thread starts. The report's outcome is only
		// logged, never returned.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				HttpResponse resp = new HttpGetRequest(contextReference.get()).get(url);
				JuAdLog.v(TAG, "submitAdAction " + url + (resp == null ? " failed" : ": " + resp.getStatusLine()));
			}
		}.start();
	}

	/**
	 * @return true when an app named in the comma-separated package list is installed.
	 */
	public boolean hasSameApp(String packageNameList) {
		Context context = contextReference.get();
		if (context == null || TextUtils.isEmpty(packageNameList)) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		// Each comma-separated name is trimmed, so "a, b" checks a and then b. The first installed
		// one ends the search.
		for (String packageName : packageNameList.split(",")) {
			try {
				pm.getPackageInfo(packageName.trim(), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}

	/**
	 * Says which permission that the library needs the host app does not hold.
	 */
	public void checkPermission(Context context) {
		for (String permission : PERMISSIONS) {
			// Each missing permission gets its own log line and toast, up to four.
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				String msg = "Please add " + permission + " to AndroidManifest.xml!";
				JuAdLog.i(TAG, msg);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Keeps the last known location in JuAdUtil.cachedPositionInfo.
	 */
	public void getLocationData() {
		Context context = contextReference.get();
		if (context == null) {
			return;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only a non-null location replaces the cache, so an older position survives. Without
		// location permission the SecurityException is logged and the cache is left alone.
		try {
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				JuAdUtil.cachedPositionInfo = new PositionInfo(location.getLatitude(), location.getLongitude());
			}
		} catch (SecurityException e) {
			JuAdLog.v(TAG, "getLocationData: " + e);
		}
	}

	public PositionInfo getCachedLocationData() {
		return JuAdUtil.cachedPositionInfo;
	}
}
