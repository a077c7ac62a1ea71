/*
 * Tests where a link followed in a banner goes, and how the in-app browser behaves there. This
 * covers the phone's browser or BrowserActivity, intents for tel and sms links, in-place loads
 * with a Referer, action reports for landing links, back handling, close reports, and closing on a
 * return to the start page. Every test opens its ad through TestHost against a fresh
 * StandInAdServer.
 */
package com.huawei.hiad.core;

import static com.huawei.hiad.TestHost.browser;
import static com.huawei.hiad.TestHost.click;
import static com.huawei.hiad.TestHost.count;
import static com.huawei.hiad.TestHost.page;
import static com.huawei.hiad.TestHost.startServer;
import static com.huawei.hiad.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import adserver.StandInAdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest
{
	private StandInAdServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
	}

	@Test
	public void linkInAnAdForOutsideOpensInThePhonesBrowser()
	{
		// For ad id outside, the library sends links to the phone's browser with ACTION_VIEW on
		// the link itself.
		Intent started = click("outside", "http://example.com/page");
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://example.com/page"), started.getData());
	}

	@Test
	public void linkInAnAdOpensTheInAppBrowserOnIt()
	{
		String link = server.url() + "/landing/demo";
		Intent started = click("demo", link);
		assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());

		// Building the Activity from the exact Intent the click started checks that the url extra
		// reaches the page.
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
		assertEquals(link, shadowOf(page(browser)).getLastLoadedUrl());
	}

	@Test
	public void browserStartsIntentsAndLoadsWebLinksInPlaceReportingTheAdsAction()
	{
		BrowserActivity browser = browser(server.url() + "/page").get();
		WebView appView = page(browser);
		ShadowWebView page = shadowOf(appView);

		page.getWebViewClient().shouldOverrideUrlLoading(appView, "tel:12345");
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:12345"), dial.getData());

		page.getWebViewClient().shouldOverrideUrlLoading(appView, "sms:12345?body=hi");
		Intent sms = shadowOf(browser).getNextStartedActivity();
		// An sms link's number becomes the address extra, and its body parameter becomes sms_body.
		assertEquals("12345", sms.getStringExtra("address"));
		assertEquals("hi", sms.getStringExtra("sms_body"));

		String other = "http://example.com/other";
		page.getWebViewClient().shouldOverrideUrlLoading(appView, other);
		assertEquals(other, page.getLastLoadedUrl());
		// The Referer is the page the link was followed from, here the start page.
		assertEquals(server.url() + "/page", page.getLastAdditionalHttpHeaders().get("Referer"));

		String action = server.url() + "/landing/demo?step=2";
		page.getWebViewClient().shouldOverrideUrlLoading(appView, action);
		assertEquals(action, page.getLastLoadedUrl());
		// A link under /landing/demo still loads in place but is also reported once as op=action
		// for ad demo, and no other Activity starts.
		until("the action is reported", () -> count(server, "/report.ad?ADID=demo&op=action") == 1);
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void backStepsBackThenClosesAndClosingReportsClosePage()
	{
		ActivityController<BrowserActivity> controller = browser(server.url() + "/page");
		BrowserActivity browser = controller.get();
		ShadowWebView page = shadowOf(page(browser));

		page.setCanGoBack(true);
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Down and up together step back exactly once, and the browser stays open.
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(browser.isFinishing());

		page.setCanGoBack(false);
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With no history, the down event alone finishes the browser.
		assertTrue(browser.isFinishing());

		// The close is only checked once destroy has run.
		controller.pause().stop().destroy();
		until("the close is reported", () -> count(server, "/report.ad?ADID=demo&op=closePage") == 1);
	}

	@Test
	public void comingBackToTheStartPageCloses()
	{
		String start = server.url() + "/page";
		BrowserActivity browser = browser(start).get();
		WebView appView = page(browser);
		ShadowWebView page = shadowOf(appView);

		// The first onPageStarted on the start url records it without closing.
		page.getWebViewClient().onPageStarted(appView, start, null);
		page.getWebViewClient().onPageStarted(appView, "http://example.com/other", null);
		// Leaving the start page does not close the browser; only starting it again does.
		assertFalse(browser.isFinishing());
		page.getWebViewClient().onPageStarted(appView, start, null);
		assertTrue(browser.isFinishing());
	}
}
