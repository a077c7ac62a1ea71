/*
 * Loads banner urls and reacts to them. A finished page sets the owning InAppAdView visible and
 * lets it settle its frame and close button, and a followed link leaves the banner for another
 * Activity. The ad view is held weakly, so the WebView never keeps it alive.
 */
package com.huawei.hiad.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.huawei.hiad.android.util.JuAdUtil;

import java.lang.ref.WeakReference;

/**
 * The WebView that shows the banner of an InAppAdView.
 */
public class JuAdWebView extends WebView
{
	private WeakReference<RelativeLayout> adViewReference;

	public JuAdWebView(Context context, WeakReference<RelativeLayout> adViewReference)
	{
		super(context);
		this.adViewReference = adViewReference;
		setWebViewClient(new AdViewClient());
	}

	public void showAdBanner(String url)
	{
		loadUrl(url);
	}

	private class AdViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			InAppAdView adView = (InAppAdView) adViewReference.get();
			// Once the ad view has been collected, a finished page changes nothing.
			if (adView != null)
			{
				adView.setVisibility(View.VISIBLE);
				adView.controlAdFrameVisible();
				adView.controlCloseBtVisible();
			}
		}

		/**
		 * A link followed in the banner opens in the phone's browser when the ad asks for it, else in
		 * the in-app browser.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (JuAdUtil.openByOutSide)
			{
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			else
			{
				InAppAdView adView = (InAppAdView) adViewReference.get();
				Intent intent = new Intent(getContext(), BrowserActivity.class);
				intent.putExtra(BrowserActivity.URL, url);
				intent.putExtra(BrowserActivity.REPORT_URL, adView.getReportUrl());
				intent.putExtra(BrowserActivity.ACTION_MAP, adView.getAdInfoHashMap());
				// This is set before startActivity, so BrowserActivity.onCreate finds this
				// banner's handler.
				BrowserActivity.apkDownloadHandler = adView.getApkDownloadHandler();
				getContext().startActivity(intent);
			}
			// Returning true keeps the link from loading inside the banner itself.
			return true;
		}
	}
}
