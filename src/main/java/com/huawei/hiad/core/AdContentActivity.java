/*
 * Runs a full-screen ad landing page inside a host Activity that passes itself to onCreate.
 * onCreate adds a WebView, a close button and a progress bar to that Activity's content and loads
 * startUrl, so setParam must be called first. The host forwards lifecycle and key events to
 * onResume, onStop, onDestroy and dispatchKeyEvent. Every link the page follows goes through
 * handleUrl, which hands tel:, geo:, mailto: and sms: links to other apps and reloads web links in
 * place. It also sends a report to reportUrl when a link matches the ad's action URL. Downloads go
 * to DownloadManager, and closing sends one more report.
 */
package com.huawei.hiad.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.hiad.android.data.AdActionInfoMap;
import com.huawei.hiad.android.manager.DownloadManager;
import com.huawei.hiad.android.request.HttpGetRequest;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;
import com.huawei.hiad.core.data.AdActionInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class AdContentActivity {
	private static final String TAG = "BrowserActivity";

	/**
	 * Placeholder inside reportUrl that submitAction replaces with the event name, ACTION or
	 * CLOSEPAGE.
	 */
	private static final String REPLACECHAR = "@actionType";
	private static final String HTTP = "http://";
	private static final String ACTION = "action";
	private static final String CLOSEPAGE = "closePage";

	/**
	 * Cleared by the first shouldOverrideUrlLoading call, so indexUrl is captured exactly once.
	 */
	private boolean isIndex = true;
	/**
	 * Cleared by the first onPageStarted, so a later load of startUrl counts as a return to it and
	 * closes the page.
	 */
	private boolean isFirst = true;//是否第一次进入页面
	private String indexUrl = null;// 初始的url，用来比较之用来区分为首页
	private String startUrl = "";
	private String reportUrl = "";
	private DownloadManager downloadManager;//下载管理器
	private Handler apkDownloadHandler;

	private WebView appView;
	private Context context;
	/**
	 * Shared action records keyed by report URL; only the entry for this page's reportUrl is read
	 * or updated.
	 */
	private HashMap<String,AdActionInfo> actionMap;
	private ProgressBar progressbar;
	private ImageView imageBtn;

	/**
	 * Does nothing for a null context; otherwise the context must be an Activity, because it is
	 * cast for addContentView and finish.
	 */
	public void onCreate(Context context) {
		if (context == null) {
			return;
		}

		this.context = context;

		appView = new WebView(this.context);
		appView.setWebViewClient(new AppViewClient());
		appView.setInitialScale(100);

		WebSettings s = appView.getSettings();
		s.setLoadsImagesAutomatically(true);
		s.setJavaScriptEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setPluginState(WebSettings.PluginState.ON);
		s.setPluginsEnabled(true);

		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Explicit pixel sizes replace the FILL_PARENT values passed to the constructor.
		webViewParams.width = JuAdUtil.getScreenWidth(context);
		webViewParams.height = JuAdUtil.getScreenHeight(context);
		appView.setLayoutParams(webViewParams);
		((Activity) context).addContentView(appView, webViewParams);
		appView.setVisibility(View.VISIBLE);

		// Close button with the "big_off" drawable as background;
		// hidden until the appear animation ends.
		int btSize = JuAdUtil.getScreenShortEdgeLength(context)/10;
		// Square button one tenth of the screen's short edge, for example 48 px on a 480-pixel
		// short edge.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(btSize, btSize);

		imageBtn = new ImageView(context);
		// The drawable is looked up by name at runtime, so the host app must ship one called
		// big_off; getIdentifier yields 0 when it does not.
		imageBtn.setBackgroundResource(context.getResources().getIdentifier("big_off", "drawable", context.getPackageName()));
		imageBtn.setAdjustViewBounds(true);
		imageBtn.setLayoutParams(lp);

		((Activity) context).addContentView(imageBtn, lp);
		imageBtn.setVisibility(View.INVISIBLE);

		// The animation and progress bar are attached before loadUrl so the first page's progress
		// updates find progressbar already set.
		appearAnimation();
		addProgressBar();
		appView.loadUrl(startUrl);

		appView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				JuAdLog.i(TAG, "onDownloadStart url =" + url);
				startDownload(url,contentLength);//下载文件
			}
		});

		appView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				// Instead of creating a new window, the requesting WebView itself is handed back,
				// so popup pages load in the same view.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(view);
				resultMsg.sendToTarget();

				return true;
			}

			public void onProgressChanged(WebView view, int newProgress) {
				setProgressBarStatus(newProgress);
			}
		});

		// imageBtn的点击关闭事件
		imageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// JavaScript is switched off before finishing so page scripts stop running while
				// the Activity closes.
				appView.getSettings().setJavaScriptEnabled(false);
				((Activity) context).finish();
			}
		});
	}

	public void setParam(String startUrl, String reportUrl,
			Object actionMap, Handler apkDownloadHandler) {
		this.startUrl = startUrl;
		this.reportUrl = reportUrl;
		// Unchecked cast: a non-null actionMap of another type fails here with ClassCastException.
		this.actionMap = (HashMap<String,AdActionInfo>)actionMap;
		this.apkDownloadHandler = apkDownloadHandler;

		JuAdLog.i(TAG, "actionMap = " + actionMap);
	}

	public void onResume() {
		appView.requestFocus();
		WebView.enablePlatformNotifications();
	}

	public void onStop() {
		WebView.disablePlatformNotifications();
	}

	public void onDestroy() {
		if (downloadManager != null) {
			downloadManager.destroy();
		}
		// The closePage report is sent on every destroy; isFirst is reset so the next page this
		// instance loads is again treated as the first.
		submitAction(CLOSEPAGE);
		isFirst = true;
		appView.destroy();
	}

	public boolean dispatchKeyEvent(KeyEvent event){
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				JuAdLog.v(TAG, "dispatchKeyEvent, appView.getUrl() = " + appView.getUrl() + ", indexUrl = " + indexUrl + ", super.appView.canGoBack() = " + appView.canGoBack());
				// Back goes one step back in history unless there is none or the current URL is
				// the captured index page. In that case the page is torn down, the Activity
				// finishes and true marks the event consumed. After goBack this still returns
				// false, so the host also sees the event.
				if (appView.canGoBack() && (indexUrl == null || !appView.getUrl().equals(indexUrl))){
					appView.goBack();
				} else {
					appView.getSettings().setJavaScriptEnabled(false);
					appView.stopLoading();
					appView.clearFocus();
					appView.clearHistory();
					((Activity) context).finish();

					return true;
				}
				break;
			}
		}

		return false;
	}

	private  void setProgressBarStatus (int newProgress){
		if (progressbar != null ) {
			// Below 100 the bar is shown and tracks progress; at 100 it is hidden and the WebView
			// redrawn.
			if(newProgress < 100 ){
				if (progressbar.getVisibility() != View.VISIBLE) {
					progressbar.setVisibility(View.VISIBLE);
				}
				progressbar.setProgress(newProgress);
			}else{
				progressbar.setVisibility(View.INVISIBLE);
				appView.invalidate();
			}
		}
	}

	// Horizontal loading progress bar at the bottom centre of the page
	private void addProgressBar(){
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressbar.setMax(100);
		// Fixed 150x8 raw pixels at the bottom centre with a 10 px margin, not scaled by density.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(150, 8);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		params.bottomMargin = 10;
		((Activity) context).addContentView(progressbar, params);
	}

	private void appearAnimation() {
		// Slides the WebView up from one own-height below its place over 500 ms; only when that
		// ends does the close button fade in over 750 ms and become visible.
		TranslateAnimation translateUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		translateUp.setInterpolator(new DecelerateInterpolator());
		translateUp.setDuration(500);
		translateUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(750);
				imageBtn.startAnimation(alphaAnimation);
				imageBtn.setVisibility(View.VISIBLE);
			}
		});
		appView.setAnimation(translateUp);
	}

	private void startDownload(String url, long contentLength){

		// Marks this ad's entry as having a download task and publishes the whole map to
		// AdActionInfoMap before the download starts.
		if (actionMap != null && actionMap.size() > 0 ) {
			AdActionInfo actionInfo = actionMap.get(reportUrl);
			if (actionInfo!=null) {
				actionInfo.setHasDownloadTask(true);
				actionMap.put(reportUrl, actionInfo);
				AdActionInfoMap.setAdInfoHashMap(actionMap);
			}
		}

		// Each download replaces the field, so onDestroy destroys only the most recent
		// DownloadManager.
		downloadManager = new DownloadManager(context, url,
				reportUrl,contentLength);
		downloadManager.setJuAdParentActivity(context);
		downloadManager.setApkDownloadHandler(apkDownloadHandler);
		downloadManager.start();
	}

	/**
	 * 获取广告真实点击链接
	 * @param url 跳转中间链接
	 * @return 真实点击链接
	 */
	private String getRealUrl(String url)
	{
		String realUrl = url;

		if (url != null && !"".equals(url))
		{
			int index = url.lastIndexOf(HTTP);

			if (index > 0)
			{
				realUrl = url.substring(index);
			}
		}
		return realUrl;
	}

	private void submitAction(String op) {
		// A null or empty reportUrl sends nothing; otherwise the placeholder is replaced with the
		// event name.
		if (reportUrl != null && !"".equals(reportUrl)) {
			final String url = reportUrl.replace(REPLACECHAR, op);

			// The GET runs on its own thread and its outcome is only logged; just
			// IllegalStateException is caught.
			new Thread(){
				public void run() {
					super.run();

					HttpGetRequest getReq = new HttpGetRequest(context);
					try {
						HttpResponse resp = getReq.get(url);

						if ((resp != null)
								&& (resp.getStatusLine().getStatusCode() == 200)) {
							JuAdLog.v(TAG, "submit ad action success");
						}

					} catch (IllegalStateException e) {
						JuAdLog.v(TAG, "submit ad action failed");
					}
				}
			}.start();

			JuAdLog.v(TAG, "submitAction op = " + op + ", reportUrl.replace(REPLACECHAR, op) = "
					+ reportUrl.replace(REPLACECHAR, op));
		}
	}

	private void handleUrl(WebView view, String url){
		if (view == null || url == null || "".equals(url)) {
			return;
		}

		Context context = view.getContext();
		if (context == null) {
			return;
		}


		try {
			// The scheme checks run before isNetworkUrl, and any link matching none of them ends
			// in the error toast.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			} else if (url.startsWith("geo:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			} else if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			} else if (url.startsWith("sms:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String address = null;
				// The address is everything after the 4-character "sms:" prefix up to any '?'. A
				// query starting with body= becomes the sms_body extra, so "sms:123?body=hi" gives
				// address 123 and body hi.
				int parmIndex = url.indexOf('?');
				if (parmIndex == -1) {
					address = url.substring(4);
				} else {
					address = url.substring(4, parmIndex);

					Uri uri = Uri.parse(url);
					String query = uri.getQuery();
					if (query != null
							&& query.startsWith("body=")) {
						intent.putExtra("sms_body",
								query.substring(5));
					}
				}
				intent.setData(Uri.parse("sms:" + address));
				intent.putExtra("address", address);
				intent.setType("vnd.android-dir/mms-sms");
				context.startActivity(intent);
			} else if (URLUtil.isNetworkUrl(url)) {
				// A web link starting with this ad's action URL triggers the action report, and it
				// is still loaded below.
				if (actionMap!=null && actionMap.size()>0) {
					AdActionInfo actionInfo = actionMap.get(reportUrl);
					if (actionInfo !=null) {
						String actionUrl =  actionInfo.getActionUrl();
						JuAdLog.i(TAG, "shouldOverrideUrlLoading url = " + url  + ", actionUrl = " + actionUrl);
						if (actionUrl != null && !"".equals(actionUrl)) {//actionUrl
							if (url.startsWith(actionUrl)) {
								submitAction(ACTION);
								JuAdLog.i(TAG, "shouldOverrideUrlLoading , sendEmptyMessage(JuAdUtil.SUB_ACTION)");
							}
						}
					}
				}

				// Above API level 7 the link loads in this WebView with the current page as
				// Referer; on older versions it opens in an external viewer and this Activity
				// finishes.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					Map extraHeaders = new HashMap();
					extraHeaders.put("Referer", view.getUrl());
					appView.loadUrl(url, extraHeaders);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					context.startActivity(intent);
					((Activity) context).finish();
				}
			} else {
				Toast.makeText(context, "Server error, open failed!", Toast.LENGTH_SHORT).show();
			}
		} catch (ActivityNotFoundException e) {
			// A link that no installed app can handle ends in a toast instead of a crash.
			Toast.makeText(context, "ActivityNotFoundException, Please check your AndroidManifest.xml!", Toast.LENGTH_SHORT).show();
		}
	}

	private class AppViewClient extends WebViewClient {
		AppViewClient() {}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// A later load of startUrl means the page went back to its start, so loading stops and
			// the Activity finishes.
			if (!isFirst && url !=null) {//非第一次进入页面
				JuAdLog.v(TAG, "onPageStarted, isFirst = " + isFirst + ", url = " + url + ", indexUrl = " + indexUrl  + ", startUrl = " + startUrl +
						"url.equals(indexUrl) = " + (url.equals(indexUrl) ? 0 : 1) + ", url.equals(startUrl) = " + (url.equals(startUrl) ? 0 : 1));
				if (url.equals(startUrl)){//相同url返回页面
					appView.stopLoading();
					appView.getSettings().setJavaScriptEnabled(false);
					appView.clearFocus();
					appView.clearHistory();
					((Activity) context).finish();

					return;
				}
			}
			isFirst = false;

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url){

			super.onPageFinished(view, url);

			JuAdLog.i(TAG, "onPageFinished");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The first overridden link, unwrapped by getRealUrl, becomes indexUrl for the
			// back-key check in dispatchKeyEvent.
			if (isIndex) {
				indexUrl = getRealUrl(url);
				isIndex = false;
			}

			JuAdLog.v(TAG, "shouldOverrideUrlLoading, url = " + url + ", reportUrl = " + reportUrl);

			handleUrl(view,url);
			// Returning true stops the WebView from loading the link on its own; handleUrl
			// decides, including reloading web links through loadUrl.
			return true;
		}
	}
}
