/*
 * Static helpers and shared global state: request constants, screen metrics, device-id hashing and
 * banner sizing. Density is read once from an Activity and cached in a static field. Banner size
 * has two layers: initAdViewSize stores a default width equal to the screen's short edge and a
 * height of 5/32 of it, while setAdViewWidth and setAdViewHeight store explicit sizes.
 * getAdViewWidth and getAdViewHeight return the explicit value unless it is still -1. Screen
 * queries work only when the Context is an Activity; any other Context reports 0.
 */
package com.huawei.hiad.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.huawei.hiad.android.data.PositionInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class JuAdUtil {
	public static final String TAG = "JuAdUtil";
	public static final String SDK_VERSION = "1.2.0";

	public static final String NET_TYPE_2G = "mobile";
	public static final String NET_TYPE_3G = "3G";

	private static final String url = "http://ad.example";
	/**
	 * 广告服务器url
	 */
	public static String AD_SERVER_URL = "";

	/**
	 * 最小操作系统版本
	 */
	public static final String MIN_OS_VERSION = "1.5.0";

	public static final int APK_DOWNLOAD_SUCCESS = 100;// 下载成功
	public static final int APK_DOWNLOAD_FAILED = 101;// 下载失败
	public static final int APK_INSTALL = 102;// 下载完成
	public static final int APP_RUN = 103;// 应用启动
	public static final int SUB_ACTION = 104;//广告本身url上报

	/**
	 * Template with seven %s placeholders, filled positionally by String.format in the order of
	 * the query keys.
	 */
	public static final String requestUrl = url
			+ "/result.ad?ADID=%s&v=%s&SzLen=%s&SzWid=%s&NT=%s&DeviceID=%s&sdk_version=%s";

	/**
	 * 内嵌浏览器是否用于打开外部url的标记
	 */
	public static boolean openByOutSide = false;

	public static String userAgent = null;

	/**
	 * 最后一次ad位置信息
	 */
	public static PositionInfo cachedPositionInfo = null;

	/** The display density. */
	private static double density = -1.0;

	/** 默认广告宽度 */
	private static int mDefaultBannerWidth;
	/** 默认广告高度 */
	private static int mDefaultBannerHeight;

	/** 广告宽度 */
	private static int mAdWidth = -1;
	/** 广告高度 */
	private static int mAdHeight = -1;

	/**
	 * Only the first call reads the display; later calls return the cached value even when given a
	 * different Activity, with -1.0 meaning not yet read.
	 */
	public static double getDensity(Activity activity)
	{
		if (density == -1.0) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
		}
		return density;
	}

	public static int convertToScreenPixels(int sizeDips, double density)
	{
		// Truncates toward zero: 10 dips at density 1.5 gives 15.0 and so 15, while 3 dips at 1.5
		// gives 4.5 and so 4.
		return (int) convertToScreenPixels((double) sizeDips, density);
	}

	public static double convertToScreenPixels(double sizeDips, double density)
	{
		// A non-positive density, such as the unread -1.0 value, leaves the size unchanged.
		if (density > 0)
			return (sizeDips * density);
		else
			return sizeDips;
	}

	public static String getEncodedDeviceId(Context context)
	{
		String encodedDeviceId = null;
		String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

		// Emulators and devices with no ANDROID_ID all hash the same fixed string, so they share a
		// single id.
		if (androidId != null && ! isEmulator())
			encodedDeviceId = JuAdUtil.md5(androidId);
		else
			encodedDeviceId = JuAdUtil.md5("emulator");

        return encodedDeviceId == null ? null : encodedDeviceId.toUpperCase(Locale.US);
	}

	public static String md5(String in)
	{
		MessageDigest digest = null;
		String ret = null;

		if ((in != null) && (in.length() > 0)) {
			try {
				digest = MessageDigest.getInstance("MD5");
				digest.update(in.getBytes(), 0, in.length());

				// %032X left-pads to 32 upper-case hex digits, and BigInteger(1, ...) reads the
				// digest as positive, so no minus sign appears when the top bit is set.
				ret = String.format("%032X", new BigInteger(1, digest.digest()));
			} catch (NoSuchAlgorithmException e) {
				//UNSUPPORTED ALGORITHM.
				//unreachable location for md5.
				ret = in.substring(0, 32);
			}
		}

		return (ret);
	}

	public static boolean isEmulator()
	{
		// True only when all three build properties match the generic emulator values at once.
		return ((Build.BOARD.equals("unknown")) && (Build.DEVICE.equals("generic")) && (Build.BRAND
				.equals("generic")));
	}

	public static String convertToHex(byte[] data)
	{
		StringBuffer buf = new StringBuffer();
		for (byte bt : data) {
			// Emits the high nibble first, then the low nibble, in lower case: byte 0xA5 gives
			// "a5". The & 0x0F strips the sign extension that >>> leaves on a negative byte, and
			// the do-while runs exactly twice per byte.
			int halfbyte = (bt >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));

				halfbyte = bt & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static double round4(double v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Going through Double.toString avoids the exact binary expansion, so 2.675 at scale 2
		// rounds half-up to 2.68 rather than 2.67; dividing by one just applies the scale.
		BigDecimal b = new BigDecimal(Double.toString(v));
		BigDecimal one = new BigDecimal("1");
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context mContext) {
		if (mContext instanceof Activity) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			return dm.widthPixels;
		} else {
			return 0;
		}
	}

	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight(Context mContext) {
		if (mContext instanceof Activity) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			return dm.heightPixels;
		} else {
			return 0;
		}
	}

	/**
	 * 初始化广告宽高
	 */
	public static void initAdViewSize(Context mContext) {
		mDefaultBannerWidth = getScreenShortEdgeLength(mContext);
		// Example: a 480x800 screen gives width 480 and height 480*5/32 = 75; a 720-pixel short
		// edge gives 112.5, rounded half-up to 113.
		mDefaultBannerHeight = (int) round4(mDefaultBannerWidth * 5.0 / 32, 0);
		JuAdLog.v("AdViewSize", "width = " + mDefaultBannerWidth + " height = " + mDefaultBannerHeight);
	}

	/**
	 * 获取屏幕短边长度
	 */
	public static int getScreenShortEdgeLength(Context mContext) {
		// Gives 0 when the context is not an Activity, since both dimensions are then 0.
		return Math.min(getScreenWidth(mContext), getScreenHeight(mContext));
	}

	/**
	 * 广告宽度
	 */
	public static int getAdViewWidth() {
		// -1 means no explicit width was set; the default stays 0 until initAdViewSize runs.
		return mAdWidth == -1 ? mDefaultBannerWidth : mAdWidth;
	}

	/**
	 * 广告高度
	 */
	public static int getAdViewHeight() {
		return mAdHeight == -1 ? mDefaultBannerHeight : mAdHeight;
	}

	/**
	 * 设置广告请求对应的宽度
	 */
	public static void setAdViewWidth(Context mContext, int width) throws Exception {
		if (mContext == null) {
			throw new Exception("CONTEXT IS NULL");
		}
		int screenWidth = getScreenWidth(mContext);
		// A non-positive width falls back to the short edge, and one wider than the screen is
		// clamped to it. With a non-Activity context screenWidth is 0, so any positive width
		// becomes 0.
		if (width <= 0) {
			mAdWidth = getScreenShortEdgeLength(mContext);
		} else if (width > screenWidth) {
			mAdWidth = screenWidth;
		} else {
			mAdWidth = width;
		}

	}

	/**
	 * 设置广告请求对应的高度
	 */
	public static void setAdViewHeight(Context mContext, int height) throws Exception {
		if (mContext == null) {
			throw new Exception("CONTEXT IS NULL");
		}
		int screenHeight = getScreenHeight(mContext);
		if (height <= 0) {
			// Integer division truncates here, unlike the rounding in initAdViewSize: a 720 short
			// edge gives 112, not 113.
			mAdHeight = getScreenShortEdgeLength(mContext) * 5 / 32;
		} else if (height > screenHeight) {
			mAdHeight = screenHeight;
		} else {
			mAdHeight = height;
		}
	}
}
