/*
 * Shared helpers for the Robolectric tests, with two static fields that last across tests in one
 * JVM: the views put on screen and the current StandInAdServer. Each test begins with startServer,
 * which retires the previous test's views and server and points JuAdUtil.AD_SERVER_URL at the new
 * one. put, loaded and click then walk one ad from request to a followed link. until and idle
 * drive the main looper while HTTP threads run in real time.
 */
package com.huawei.hiad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StandInAdServer;

import com.huawei.hiad.android.util.JuAdUtil;
import com.huawei.hiad.core.BrowserActivity;
import com.huawei.hiad.core.InAppAdView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host app's part in the tests and the example's start: an Activity that shows an InAppAdView, and
 * the stand-in ad server.
 */
public final class TestHost
{
	private static final List<InAppAdView> shown = new ArrayList<InAppAdView>();
	private static StandInAdServer server;

	/** Starts a new stand-in ad server, once the banners and the server of the test before have stopped. */
	public static StandInAdServer startServer() throws IOException
	{
		for (InAppAdView view : shown)
		{
			view.dispatchWindowVisibilityChanged(View.GONE);
		}
		shown.clear();
		if (server != null)
		{
			server.stop();
		}
		server = new StandInAdServer();
		// From here on, library requests go to the new server.
		JuAdUtil.AD_SERVER_URL = server.url();
		return server;
	}

	public static Activity activity()
	{
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Puts the view on its Activity's screen and requests an ad; the messages it sends go to the list. */
	public static List<Integer> put(InAppAdView view)
	{
		final List<Integer> results = new ArrayList<Integer>();
		// The Handler is bound to the main looper, so messages reach the list only while until or
		// idle runs it.
		view.setResultHandler(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				results.add(msg.what);
			}
		});
		((Activity) view.getContext()).setContentView(view);
		shown.add(view);
		view.requestAd();
		return results;
	}

	/** Waits for the banner to load, then finishes its page as a WebView would: Robolectric's loads nothing. */
	public static WebView loaded(InAppAdView view)
	{
		final WebView banner = (WebView) view.getChildAt(0);
		// A loaded url means the ad request has been answered and a banner url handed to the
		// WebView.
		until("the banner loads", () -> shadowOf(banner).getLastLoadedUrl() != null);
		shadowOf(banner).getWebViewClient().onPageFinished(banner, shadowOf(banner).getLastLoadedUrl());
		return banner;
	}

	/** Shows the ad, follows a link in its banner, and returns what that started on the host. */
	public static Intent click(String adId, String link)
	{
		InAppAdView view = new InAppAdView(activity(), adId);
		put(view);
		WebView banner = loaded(view);
		// shouldOverrideUrlLoading must claim the link. The result is null when nothing was
		// started.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link));
		return shadowOf((Activity) view.getContext()).getNextStartedActivity();
	}

	/** The in-app browser that a click on the "demo" ad opens on the link. */
	public static ActivityController<BrowserActivity> browser(String link)
	{
		// setup runs onCreate, which reads the download handler that the click stored.
		return Robolectric.buildActivity(BrowserActivity.class, click("demo", link)).setup();
	}

	/** The page of the in-app browser. */
	public static WebView page(Activity browser)
	{
		return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static long count(StandInAdServer server, String part)
	{
		// This is a plain substring match over every received request, so "op=" counts all
		// reports.
		return server.received().stream().filter(r -> r.contains(part)).count();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void until(String what, BooleanSupplier condition)
	{
		// The condition is checked before any looper work, so one that already holds costs
		// nothing; one still false after 10000 ms fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			idle(50);
		}
	}

	/** Runs the main looper, and its clock, for about that many milliseconds. */
	public static void idle(long millis)
	{
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;)
		{
			// Advancing the looper clock by 25 ms and sleeping 25 ms of real time lets delayed
			// messages fire and background HTTP threads progress. idle(50) is thus about two such
			// steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
