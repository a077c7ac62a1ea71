/*
 * Unit tests for JuAdUtil's pure helpers, its screen and ad-size rules, and JuAdFileHelper's
 * nine-patch loading from the host's assets, each pinned to concrete values.
 */
package com.huawei.hiad.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JuAdUtilTest
{
	@Test
	public void hashesHexAndRounding()
	{
		// md5 gives uppercase hex and null for empty input. convertToHex gives lowercase with two
		// digits per byte, keeping the leading zero of 0x0f.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", JuAdUtil.md5("abc"));
		assertNull(JuAdUtil.md5(""));
		assertEquals("0fa07e", JuAdUtil.convertToHex(new byte[] { 0x0f, (byte) 0xa0, 0x7e }));
		// round4 takes 2.345 to exactly 2.35 at two places and rejects a negative place count.
		assertEquals(2.35, JuAdUtil.round4(2.345, 2), 0);
		assertThrows(IllegalArgumentException.class, () -> JuAdUtil.round4(2.345, -1));
	}

	@Test
	public void dipsToPixels()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(activity.getResources().getDisplayMetrics().density, JuAdUtil.getDensity(activity), 0);
		// Pixels are dips times density, so 10 at 1.5 gives 15. A density of 0 leaves the value as
		// given.
		assertEquals(15, JuAdUtil.convertToScreenPixels(10, 1.5));
		assertEquals(10, JuAdUtil.convertToScreenPixels(10, 0));
	}

	@Test
	public void deviceIdIsTheHashOfTheAndroidId()
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"abc");
		assertEquals(JuAdUtil.md5("abc"), JuAdUtil.getEncodedDeviceId(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void screenAndAdSizes() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		int shortEdge = Math.min(screen.widthPixels, screen.heightPixels);
		assertEquals(screen.widthPixels, JuAdUtil.getScreenWidth(activity));
		assertEquals(screen.heightPixels, JuAdUtil.getScreenHeight(activity));
		// Screen size needs an Activity: the Application context yields 0.
		assertEquals(0, JuAdUtil.getScreenWidth(RuntimeEnvironment.getApplication()));

		JuAdUtil.initAdViewSize(activity);
		// By default the ad spans the short screen edge and is 5/32 of it tall, rounded: a 320
		// edge gives 50.
		assertEquals(shortEdge, JuAdUtil.getAdViewWidth());
		assertEquals(Math.round(shortEdge * 5.0 / 32), JuAdUtil.getAdViewHeight());

		JuAdUtil.setAdViewWidth(activity, 100);
		JuAdUtil.setAdViewHeight(activity, 40);
		assertEquals(100, JuAdUtil.getAdViewWidth());
		assertEquals(40, JuAdUtil.getAdViewHeight());
		// Sizes beyond the screen are capped at its width and height.
		JuAdUtil.setAdViewWidth(activity, 100000);
		JuAdUtil.setAdViewHeight(activity, 100000);
		assertEquals(screen.widthPixels, JuAdUtil.getAdViewWidth());
		assertEquals(screen.heightPixels, JuAdUtil.getAdViewHeight());
		JuAdUtil.setAdViewWidth(activity, 0);
		JuAdUtil.setAdViewHeight(activity, 0);
		assertEquals(shortEdge, JuAdUtil.getAdViewWidth());
		// After a reset to 0, the height uses integer division instead of rounding. A 326 edge
		// gives 50 here but 51 from initAdViewSize.
		assertEquals(shortEdge * 5 / 32, JuAdUtil.getAdViewHeight());
		assertThrows(Exception.class, () -> JuAdUtil.setAdViewWidth(null, 100));
	}

	@Test
	public void ninePatchFromTheHostsAssets()
	{
		// The Activity is only built, not set up, because reading assets needs no lifecycle.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertNotNull(JuAdFileHelper.getImageFromAssetFile(activity, "frame.9.png"));
		// The two-argument form with a null folder finds the same top-level asset.
		assertNotNull(JuAdFileHelper.getImageFromAssetFile(activity, null, "frame.9.png"));
		assertNull(JuAdFileHelper.getImageFromAssetFile(activity, "missing.9.png"));
		assertNull(JuAdFileHelper.getImageFromAssetFile(activity, null, "missing.9.png"));
		assertNull(JuAdFileHelper.getImageFromAssetFile(activity, ""));
		assertNull(JuAdFileHelper.getImageFromAssetFile(activity, null, null));
		// A plain image is no nine-patch.
		assertNull(JuAdFileHelper.getImageFromAssetFile(activity, "plain/plain.png"));
		assertNull(JuAdFileHelper.getImageFromAssetFile(activity, "plain", "plain.png"));
	}
}
