package com.huawei.hiad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StandInAdServer;

import com.huawei.hiad.android.util.JuAdUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example under Robolectric against the stand-in ad server and prints what it shows:
 * mvn -q test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart
{
	@Test
	public void start() throws Exception
	{
		StandInAdServer server = new StandInAdServer();
		JuAdUtil.AD_SERVER_URL = server.url();

		// As an installer does for this targetSdkVersion, grant what the manifest asks for.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		ViewGroup adView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView banner = (WebView) adView.getChildAt(0);
		ShadowWebView shadowBanner = shadowOf(banner);
		for (int i = 0; i < 100 && shadowBanner.getLastLoadedUrl() == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		String url = shadowBanner.getLastLoadedUrl();
		// Robolectric's WebView loads nothing: finish the page as a WebView would.
		shadowBanner.getWebViewClient().onPageFinished(banner, url);

		System.out.println("ad server received: " + server.received());
		System.out.println("banner loaded: " + url);
		System.out.println("ad view visible: " + (adView.getVisibility() == View.VISIBLE));
		View closeButton = ((ViewGroup) adView.getChildAt(2)).getChildAt(0);
		System.out.println("close button visible: " + (closeButton.getVisibility() == View.VISIBLE));
		server.stop();
	}
}
