/*
 * Tests downloads started in the in-app browser, driven through its page's DownloadListener with
 * an APK mime type. The file lands at sdcard/juadDownload/app.apk under the working directory, and
 * its notification is read under id 18. A finished download should start the installer and later
 * report install and run to the server. A stopped or failed one should leave no notification,
 * start nothing and report nothing. Each case also waits for the banner's second /result.ad
 * request, its next ad.
 */
package com.huawei.hiad.android.manager;

import static com.huawei.hiad.TestHost.browser;
import static com.huawei.hiad.TestHost.count;
import static com.huawei.hiad.TestHost.page;
import static com.huawei.hiad.TestHost.startServer;
import static com.huawei.hiad.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import adserver.StandInAdServer;

import com.huawei.hiad.R;
import com.huawei.hiad.core.BrowserActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest
{
	private static final File APK = new File("sdcard/juadDownload/app.apk");

	private StandInAdServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
		// As on a device, the storage root exists.
		new File("sdcard").mkdir();
		// Deleting the file first keeps a previous run's APK from passing the length check.
		APK.delete();
	}

	/** Opens the in-app browser from the "demo" ad, starts a download in it and returns the browser. */
	private ActivityController<BrowserActivity> download(String url, long contentLength)
	{
		ActivityController<BrowserActivity> browser = browser(server.url() + "/landing/demo");
		shadowOf(page(browser.get())).getDownloadListener().onDownloadStart(url, "", "",
				"application/vnd.android.package-archive", contentLength);
		return browser;
	}

	private static Notification notification(Context context)
	{
		// The test reads the download notification under id 18; null means none is showing.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(18);
	}

	@Test
	public void downloadedApkIsInstalledAndItsInstallAndRunReported() throws Exception
	{
		// The resource's size serves both as the declared content length and as the expected size
		// on disk.
		long length = new File(StandInAdServer.class.getResource("app.apk").toURI()).length();
		BrowserActivity browser = download(server.url() + "/app.apk", length).get();
		Notification notification = notification(browser);

		until("the installer starts", () -> shadowOf(browser).peekNextStartedActivity() != null);
		Intent installer = shadowOf(browser).getNextStartedActivity();
		assertEquals(Uri.fromFile(APK), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(length, APK.length());
		// Inflating the RemoteViews into a frame lets the test read the file name and progress
		// they display.
		View shown = notification.contentView.apply(browser, new FrameLayout(browser));
		assertEquals("app.apk", ((TextView) shown.findViewById(R.id.downloadFileName)).getText().toString());
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.downloadProgressBar)).getProgress());
		until("the banner asks for its next ad", () -> count(server, "/result.ad") == 2);

		// A PACKAGE_ADDED broadcast for the advertised package acts as the install finishing.
		browser.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.advertised")));
		until("the install is reported", () -> count(server, "op=install") == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
		app.processName = "com.example.advertised";
		shadowOf((ActivityManager) browser.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(app));
		// After two seconds of looper time the package shows as running, yet no run is reported.
		// Only after five more seconds is one expected.
		assertEquals(0, count(server, "op=run"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		until("the run is reported", () -> count(server, "op=run") == 1);
	}

	@Test
	public void stopInTheNotificationEndsTheDownloadWithoutReport() throws Exception
	{
		// A server that takes the connection and never answers.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try
		{
			ActivityController<BrowserActivity> controller = download(
					"http://127.0.0.1:" + silent.getLocalPort() + "/app.apk", 1000);
			// The user leaves the page and comes back while the download runs.
			controller.pause().stop().restart().start().resume();
			BrowserActivity browser = controller.get();
			// Sending the notification's content intent is the user tapping it to stop the
			// download.
			notification(browser).contentIntent.send();
			until("the banner asks for its next ad", () -> count(server, "/result.ad") == 2);
			assertNull(notification(browser));
			assertNull(shadowOf(browser).getNextStartedActivity());
			// There is no op= request at all: neither install nor run nor anything else is
			// reported.
			assertEquals(0, count(server, "op="));
		}
		finally
		{
			silent.close();
		}
	}

	@Test
	public void downloadFromADeadAddressFails() throws Exception
	{
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Closing the socket frees the port, so the download's connection is refused.
		closed.close();
		BrowserActivity browser = download("http://127.0.0.1:" + closed.getLocalPort() + "/app.apk", 1000).get();
		until("the banner asks for its next ad", () -> count(server, "/result.ad") == 2);
		assertNull(notification(browser));
		assertNull(shadowOf(browser).getNextStartedActivity());
	}
}
