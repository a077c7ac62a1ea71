/*
 * Shows one banner ad as the whole screen: an InAppAdView for AD_ID becomes the content view and
 * then asks for an ad. Result codes arrive on a Handler bound to the main looper, where they are
 * printed.
 */
package com.huawei.hiad.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.huawei.hiad.core.IInAppAdView;
import com.huawei.hiad.core.InAppAdView;

/**
 * A host app's screen with a banner ad on it.
 */
public class ExampleActivity extends Activity
{
	static final String AD_ID = "demo";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IInAppAdView adView = new InAppAdView(this, AD_ID);
		adView.setResultHandler(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				System.out.println("ad result: " + msg.what);
			}
		});
		setContentView((View) adView);
		adView.requestAd();
	}
}
