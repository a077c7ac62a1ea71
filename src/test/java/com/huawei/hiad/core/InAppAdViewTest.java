/*
 * Drives InAppAdView under Robolectric against a local HTTP ad server: the request it sends, the
 * banner it loads, the frame and close button it shows, the codes it reports, its rotation timer
 * and its animations. Each test builds a view for an ad id that the server's table holds or lacks,
 * and attaches it with put, which returns the list the result codes are read from. It then mostly
 * waits with until on the server's recorded requests or on view state.
 */
package com.huawei.hiad.core;

import static com.huawei.hiad.TestHost.activity;
import static com.huawei.hiad.TestHost.count;
import static com.huawei.hiad.TestHost.idle;
import static com.huawei.hiad.TestHost.loaded;
import static com.huawei.hiad.TestHost.put;
import static com.huawei.hiad.TestHost.startServer;
import static com.huawei.hiad.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import adserver.StandInAdServer;

import com.huawei.hiad.core.data.AnimationType;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppAdViewTest
{
	private StandInAdServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
	}

	private static View frame(InAppAdView view)
	{
		// Index 1 of the view's children. This helper and closeButton depend on the child order
		// InAppAdView builds, with the banner WebView at index 0.
		return view.getChildAt(1);
	}

	private static View closeButton(InAppAdView view)
	{
		// The cast fails if the child at index 2 stops being a ViewGroup.
		return ((ViewGroup) view.getChildAt(2)).getChildAt(0);
	}

	@Test
	public void showsTheAdThatTheServerAnswers()
	{
		InAppAdView view = new InAppAdView(activity(), "demo");
		put(view);
		WebView banner = loaded(view);

		String request = server.received().get(0);
		// The pattern fixes the parameter order: ADID, v=15, numeric SzLen and SzWid, a possibly
		// empty NT, a 32-digit uppercase hex DeviceID, then sdk_version=1.2.0.
		assertTrue(request, request.matches("/result\\.ad\\?ADID=demo&v=15&SzLen=\\d+&SzWid=\\d+&NT=\\w*"
				+ "&DeviceID=[0-9A-F]{32}&sdk_version=1\\.2\\.0"));
		assertTrue(shadowOf(banner).getLastLoadedUrl().startsWith(server.url() + "/banner.html?HIAD.action_url="));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.VISIBLE, frame(view).getVisibility());
		assertEquals(View.VISIBLE, closeButton(view).getVisibility());
	}

	@Test
	public void closeButtonHidesTheAdReportsItAndSendsAdClose()
	{
		InAppAdView view = new InAppAdView(activity(), "demo");
		List<Integer> results = put(view);
		loaded(view);

		closeButton(view).performClick();
		// The server builds the report url as /report.ad?ADID=demo&op=@actionType, so the close
		// must request it with closeBanner in place of @actionType, and only once.
		until("the close is reported", () -> count(server, "/report.ad?ADID=demo&op=closeBanner") == 1);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals(Arrays.asList(1001), results);
	}

	@Test
	public void viewThatLeavesItsWindowStopsItsLocationTimer()
	{
		// This is a baseline taken before the view exists, because Timer threads left from other
		// tests would skew an absolute count. Timer names its unnamed threads Timer-0, Timer-1 and
		// so on.
		long timers = timerThreads();
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		put(new InAppAdView(host.get(), "demo"));
		assertEquals(timers + 1, timerThreads());

		// Destroying the activity detaches the view from its window. The test waits rather than
		// checking at once, because a cancelled Timer's thread exits on its own schedule.
		host.destroy();
		until("the timer stops", () -> timerThreads() == timers);
	}

	private static long timerThreads()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void adThatCantBeClosedAndNoFrameShowNeither()
	{
		// The server sends fixed with HIAD.ad_can_be_closed=N, which hides the close button, while
		// setShowAdFrame(false) hides the frame.
		InAppAdView view = new InAppAdView(activity(), "fixed");
		view.setShowAdFrame(false);
		put(view);
		loaded(view);

		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.INVISIBLE, frame(view).getVisibility());
		assertEquals(View.INVISIBLE, closeButton(view).getVisibility());
	}

	@Test
	public void noAdRemovesTheViewsAndSendsAdFailed()
	{
		// The server's table has no entry for unknown, so it answers with an empty body. The view
		// must then drop all its children and report one code.
		InAppAdView view = new InAppAdView(activity(), "unknown");
		List<Integer> results = put(view);

		until("AD_FAILED", () -> !results.isEmpty());
		assertEquals(Arrays.asList(1002), results);
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void adForAnInstalledAppIsSkipped()
	{
		InAppAdView view = new InAppAdView(activity(), "installed");
		List<Integer> results = put(view);

		until("the ad is asked for", () -> count(server, "/result.ad") == 1);
		// The ad request alone proves nothing, so the idle gives the view time to load a banner it
		// should skip. Afterwards the WebView must still have no url and no code.
		idle(1000);
		assertNull(shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl());
		assertTrue(results.isEmpty());
	}

	@Test
	public void rotatesUntilTheWindowGoesAndAgainWhenItComesBack() throws Exception
	{
		InAppAdView view = new InAppAdView(activity(), new JSONObject().put("adId", "demo").put("delayTime", 1));
		put(view);
		loaded(view);
		until("the next ad is asked for", () -> count(server, "/result.ad") == 2);

		view.dispatchWindowVisibilityChanged(View.GONE);
		// The first idle lets a request that was already scheduled land before the baseline is
		// taken. After that, a further idle must add no request.
		idle(1500);
		long requests = count(server, "/result.ad");
		idle(2500);
		assertEquals(requests, count(server, "/result.ad"));

		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		until("an ad is asked for again", () -> count(server, "/result.ad") > requests);
	}

	@Test
	public void jsonWithoutAdIdAsksForIt() throws Exception
	{
		new InAppAdView(activity(), new JSONObject().put("delayTime", 60));
		assertEquals("Please input adId!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachNewAdPlaysBothHalvesOfTheChosenAnimation() throws Exception
	{
		ShadowChoreographer.setPaused(true);
		InAppAdView view = new InAppAdView(activity(), new JSONObject().put("adId", "demo").put("delayTime", 1));
		put(view);
		// RANDOM has an empty suffix, which every class name ends with, so only its two-half
		// sequence is checked.
		String[][] expected = { { "ROTATE_HORIZONTAL_AXIS", "Rotate3dAnimation" },
				{ "ROTATE_VERTICAL_AXIS", "Rotate3dAnimation" }, { "ANIMATION_ALPHA", "AlphaAnimation" },
				{ "TRANSLATE_LEFT", "TranslateAnimation" }, { "TRANSLATE_RIGHT", "TranslateAnimation" },
				{ "RANDOM", "" } };
		for (String[] type : expected)
		{
			// The loop waits for a new first-half object, the sign that a new ad has started with
			// the mode just set.
			Animation previous = view.getAnimFirstHalf();
			view.setAnimationMode(AnimationType.valueOf(type[0]));
			until(type[0] + " starts", () -> view.getAnimFirstHalf() != previous);
			Animation firstHalf = view.getAnimFirstHalf();
			assertSame(firstHalf, view.getAnimation());
			assertTrue(type[0], firstHalf.getClass().getSimpleName().endsWith(type[1]));

			// After the first half ends, the view must play a second animation of the same class.
			until(type[0] + " ends its first half", () -> view.getAnimation() != firstHalf);
			assertNotNull(view.getAnimation());
			assertEquals(type[0], firstHalf.getClass(), view.getAnimation().getClass());
		}
	}
}
