/*
 * Runs ExampleActivity once under Robolectric and prints what it did. TestHost.startServer points
 * the library at a new StandInAdServer, and the permissions the manifest requests are granted.
 * Setting the activity up then creates the ad view and requests an ad. TestHost.loaded waits for
 * the banner url and finishes its page. The server's received requests, the banner url and the
 * visibility of the ad view and its close button are then printed.
 */
package com.huawei.hiad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StandInAdServer;

import com.huawei.hiad.TestHost;
import com.huawei.hiad.core.InAppAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example under Robolectric against the stand-in ad server and prints what it shows:
 * mvn -q -B test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart
{
	@Test
	public void start() throws Exception
	{
		StandInAdServer server = TestHost.startServer();

		// As an installer does for this targetSdkVersion, grant what the manifest asks for.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// setContentView made the ad view the only child of the content frame.
		InAppAdView adView = (InAppAdView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView banner = TestHost.loaded(adView);

		System.out.println("ad server received: " + server.received());
		System.out.println("banner loaded: " + shadowOf(banner).getLastLoadedUrl());
		System.out.println("ad view visible: " + (adView.getVisibility() == View.VISIBLE));
		View closeButton = ((ViewGroup) adView.getChildAt(2)).getChildAt(0);
		System.out.println("close button visible: " + (closeButton.getVisibility() == View.VISIBLE));
		server.stop();
	}
}
