/*
 * Wraps an AdContentActivity, created with new here, in a real Activity. onCreate hands it the
 * Intent's url, report url and action map, plus the static download handler. Each later lifecycle
 * call and key event is forwarded to it.
 */
package com.huawei.hiad.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * The in-app browser: hosts an AdContentActivity for the link that was followed in a banner.
 */
public class BrowserActivity extends Activity
{
	static final String URL = "url";
	static final String REPORT_URL = "reportUrl";
	static final String ACTION_MAP = "actionMap";

	/**
	 * A Handler can't travel in an Intent: the banner leaves its APK download handler here.
	 */
	static Handler apkDownloadHandler;

	private final AdContentActivity adContent = new AdContentActivity();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// apkDownloadHandler is read only here, so it has to be set before the Activity starts, as
		// JuAdWebView does just before startActivity.
		adContent.setParam(intent.getStringExtra(URL), intent.getStringExtra(REPORT_URL),
				intent.getSerializableExtra(ACTION_MAP), apkDownloadHandler);
		adContent.onCreate(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		adContent.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		adContent.onStop();
	}

	@Override
	protected void onDestroy()
	{
		adContent.onDestroy();
		super.onDestroy();
	}

	/**
	 * Back is AdContentActivity's alone: it steps back or closes, so the Activity's own back
	 * handling doesn't close the browser after a step back.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Every back key event, down or up, returns true even when AdContentActivity declines it.
		// Other keys reach the Activity only when AdContentActivity passes on them.
		return adContent.dispatchKeyEvent(event) || event.getKeyCode() == KeyEvent.KEYCODE_BACK
				|| super.dispatchKeyEvent(event);
	}
}
