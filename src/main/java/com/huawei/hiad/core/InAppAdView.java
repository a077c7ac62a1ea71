/*
 * A self-refreshing banner ad view that fetches ad content in the background, shows it in a
 * JuAdWebView with a frame and close button, and reschedules the next fetch. The cycle is: a
 * single-thread scheduler runs InitRunnable or RotateAdRunnable, rotateAd posts HandleAdRunnable
 * to the view's handler, that starts DownloadAdTask, and onPostExecute shows the ad and schedules
 * the next rotation. The flags hasWindow and isScheduled are shared across these threads; window
 * visibility changes, the close button and APK download results stop or restart the cycle. Ad
 * details parsed from the response are stored in the shared AdActionInfoMap, keyed by reportUrl.
 */
package com.huawei.hiad.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.hiad.android.data.AdActionInfoMap;
import com.huawei.hiad.android.manager.DownloadManager;
import com.huawei.hiad.android.manager.JuAdManager;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;
import com.huawei.hiad.core.data.AdActionInfo;
import com.huawei.hiad.core.data.AnimationType;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements a banner ad control.
 */

public final class InAppAdView extends RelativeLayout implements IInAppAdView, View.OnClickListener
{

	/**
	 * Points at this view itself (set in initAd); addAllViews builds child views only once it is
	 * non-null.
	 */
	private WeakReference<RelativeLayout> superViewReference;
	private Animation animFirstHalf;
	private Animation animSecHalf;
	private final static String TAG = "InAppAdView";
	private JuAdWebView webview;
	private JuAdManager juAdManager;
	private Context context;
	private int bannerWidth;
	private int bannerHeight;
	/**
	 * Holds the last draw from setRandomAnimation, in the range 1 to 5.
	 */
	private int randomId = 1;
	private boolean hasWindow;
	private String key = "";
	private final Handler handler = new Handler();
	private Handler resultHandler;
	private ScheduledExecutorService scheduler = null;
	private Timer timer;
	/**
	 * Seconds between ad fetches; the two-argument constructor clamps it, but the JSON constructor
	 * stores delayTime as given.
	 */
	private long refreshInterval = 30; // 30s~300s
	private Map<Integer, AnimationType> animationMap = new HashMap<Integer, AnimationType>();
	/**
	 * True while the fetch cycle is believed to be running; onWindowVisibilityChanged restarts the
	 * cycle only when this is false.
	 */
	private boolean isScheduled = true;
	private AnimationType animationType = AnimationType.RANDOM;
	private final static int UPDATE_LOCATION_INTERVAL = 3600000; // 1h
	/**
	 * 此处为显示界面组件
	 */
	private RelativeLayout banner = null;
	private ImageButton imageBtn;
	private boolean showAdFrame = true;
	private boolean showCloseBtn = true;

	private final static String CLOSE = "closeBanner";
	private final static String REPLACECHAR = "@actionType";
	private final static String ACTION_URL = "HIAD.action_url=";
	private final static String ACTION_REPORT_URL = "HIAD.action_report_url=";
	private final static String AD_CAN_BE_CLOSED = "HIAD.ad_can_be_closed=";
	private final static String APP_PACKAGE_NAME = "HIAD.app_package_name=";

	private final static String HIAD2EXT = "hiad2ext";

	private final static String SEMICOLON = ";";

	private final static int AD_CLOSE = 1001;
	private final static int AD_FAILED = 1002;

	/**
	 * Key into AdActionInfoMap for the ad now shown, and the URL template used by submitAction;
	 * empty until an ad has been parsed.
	 */
	private String reportUrl = "";

	/**
	 * Any download result, success or failure, restarts the ad cycle, but only while the view
	 * still has a window.
	 */
	private Handler apkDownloadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case JuAdUtil.APK_DOWNLOAD_SUCCESS:
					downloadApkSuccess();
					break;

				case JuAdUtil.APK_DOWNLOAD_FAILED:
					downloadApkFailed();
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Runs on the scheduler thread; it creates the manager if it is missing, then either stops the
	 * cycle (no window) or continues to rotateAd.
	 */
	private class InitRunnable implements Runnable
	{
		private WeakReference<InAppAdView> JuAdViewLayoutReference;
		private String keyAd;

		public InitRunnable(InAppAdView JuAdViewLayout, String keyAd)
		{
			this.JuAdViewLayoutReference = new WeakReference<InAppAdView>(JuAdViewLayout);
			this.keyAd = keyAd;
		}

		@Override
		public void run()
		{
			// Get a reference to the JuAdViewLayout instance
			InAppAdView juAdViewLayout = this.JuAdViewLayoutReference.get();
			// A collected view or a null context ends the cycle silently, with nothing
			// rescheduled.
			if (null != juAdViewLayout && null != context)
			{
				if (null == juAdViewLayout.juAdManager)
				{
					juAdViewLayout.juAdManager = new JuAdManager(new WeakReference<Context>(context), keyAd);
				}

				// Clearing isScheduled here lets onWindowVisibilityChanged restart the cycle later
				// when the window returns.
				if (juAdViewLayout.hasWindow == false)
				{
					juAdViewLayout.isScheduled = false;
					return;
				}

				// rotate the ad
				juAdViewLayout.rotateAd();
			}
		}
	}

	/**
	 * Posted to the view's handler so that handleAd, and with it the AsyncTask start, runs on the
	 * thread that built the view rather than on the scheduler thread.
	 */
	private class HandleAdRunnable implements Runnable
	{

		private WeakReference<InAppAdView> JuAdViewLayoutReference;

		public HandleAdRunnable(InAppAdView juAdViewLayout)
		{
			this.JuAdViewLayoutReference = new WeakReference<InAppAdView>(juAdViewLayout);
		}

		@Override
		public void run()
		{
			// Get a reference to the JuAdViewLayout instance
			InAppAdView juAdViewLayout = this.JuAdViewLayoutReference.get();
			if (null != juAdViewLayout)
			{
				juAdViewLayout.handleAd();
			}
		}
	}

	/**
	 * Scheduled by rotateAdThreadDelay; holds the view weakly so a pending task does not keep a
	 * discarded view alive.
	 */
	private class RotateAdRunnable implements Runnable
	{

		private WeakReference<InAppAdView> JuAdViewLayoutReference;

		public RotateAdRunnable(InAppAdView juAdView)
		{
			this.JuAdViewLayoutReference = new WeakReference<InAppAdView>(juAdView);
		}

		@Override
		public void run()
		{
			// Get a reference to the JuAdViewLayout instance
			InAppAdView juAdViewLayout = this.JuAdViewLayoutReference.get();
			if (null != juAdViewLayout)
			{
				juAdViewLayout.rotateAd();
			}
		}
	}

	/**
	 * @param context
	 *            The context of the parent activity.
	 * @param key
	 *            The ad request id.
	 */
	public InAppAdView(Context context, String key)
	{
		super(context);
		this.initAd(context, key);
		JuAdLog.v(TAG, "key1 = " + key);
	}

	/**
	 * @param context
	 *            The context of the parent activity.
	 * @param key
	 *            The ad request id.
	 * @param refreshInterval
	 *            The refresh interval in seconds, limited to 30~300.
	 */
	public InAppAdView(Context context, String key, long refreshInterval)
	{
		super(context);
		// Clamped before initAd, so the first cycle already uses the bounded value, e.g. 10
		// becomes 30.
		this.refreshInterval = getRefreshInterval(refreshInterval);
		this.initAd(context, key);
		JuAdLog.v(TAG, "key2 = " + key);

	}

	/**
	 * JSON格式的参数
	 * 
	 * <pre>
	 * Map参数属性：
	 * class String adId 必填，广告请求ID
	 * class long   delayTime	选填，广告刷新的时间间隔，单位是：秒
	 * </pre>
	 * 
	 * @param context
	 * @param jsonObject
	 */
	public InAppAdView(Context context, JSONObject jsonObject)
	{
		super(context);
		if (null != jsonObject)
		{
			try
			{
				// Without adId, initAd never runs: no manager, sizes or views are set up, and only
				// a toast is shown.
				if (jsonObject.has("delayTime"))
				{
					this.refreshInterval = jsonObject.optLong("delayTime", this.refreshInterval);
				}
				if (jsonObject.has("adId") && !jsonObject.getString("adId").equals(""))
				{
					this.initAd(context, jsonObject.getString("adId"));
				}
				else
				{
					Toast.makeText(context, "Please input adId!", Toast.LENGTH_SHORT).show();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		JuAdLog.v(TAG, "key4 = " + key);
	}

	/**
	 * Bounds the interval to 30 to 300 seconds: 10 gives 30, 500 gives 300, and 120 stays 120.
	 */
	private long getRefreshInterval(long refreshInterval)
	{
		// refreshInterval is 30~300s
		if (refreshInterval < 30)
		{
			refreshInterval = 30;
		}
		else if (refreshInterval > 300)
		{
			refreshInterval = 300;
		}

		return refreshInterval;
	}

	@Override
	public void onClick(View v)
	{
		// Both flags go false so that any pending InitRunnable or rotateAd stops instead of
		// fetching again.
		hasWindow = false;
		isScheduled = false;
		removeAllViews();
		setVisibility(View.INVISIBLE);

		if (null != scheduler && scheduler.isShutdown() == false)
		{
			scheduler.shutdownNow();
		}

		// report to hiad hms server
		submitAction(CLOSE);

		// The close is reported first through submitAction, then the owner receives AD_CLOSE
		// (1001).
		if (resultHandler != null)
		{
			resultHandler.sendEmptyMessage(AD_CLOSE);
		}
	}

	private void rotateAd()
	{
		// Running on the scheduler thread, this check ends the cycle if the window was lost since
		// scheduling.
		if (hasWindow == false)
		{
			isScheduled = false;
			return;
		}
		// post the handle ad runnable to the handler
		handler.post(new HandleAdRunnable(this));
		JuAdLog.v(TAG, "Rotating ad!");
	}

	private void handleAd()
	{
		// Nothing is passed to the task; the empty-string argument is ignored by doInBackground.
		new DownloadAdTask().execute(new String[] { "" });
	}

	/**
	 * Reads the single character right after the closable marker; "N" hides the close button,
	 * while any other character or a missing marker shows it.
	 */
	private boolean getAdCloseBtShowOrNot(String adBannerUrl)
	{
		boolean b = true;
		int i = adBannerUrl.indexOf(AD_CAN_BE_CLOSED);
		if (i >= 0)
		{
			int len = AD_CAN_BE_CLOSED.length();
			String s = adBannerUrl.substring(i + len, i + len + 1);
			if ("N".equals(s))
			{
				b = false;
			}

		}
		return b;
	}

	/**
	 * True whenever the marker text appears anywhere in a non-empty string; null or empty gives
	 * false.
	 */
	private boolean getOpenAdPageByOutBrowser(String adBannerUrl)
	{
		boolean b = false;
		if (adBannerUrl != null && !"".equals(adBannerUrl))
		{
			int i = adBannerUrl.indexOf(HIAD2EXT);
			if (i >= 0)
			{
				b = true;
			}
		}
		return b;
	}

	/**
	 * Fetches the ad string off the main thread, then on the main thread decides whether to show
	 * it, skip it or report failure.
	 */
	private class DownloadAdTask extends AsyncTask<String, Object, Object>
	{
		@Override
		protected Object doInBackground(String... params)
		{
			// 获取会缓存的位置信息
			juAdManager.getCachedLocationData();
			// The cached location is loaded first so the ad request can include it.
			return juAdManager.requestAdContent(JuAdUtil.AD_SERVER_URL,context);
		}

		@Override
		protected void onPostExecute(Object params)
		{
			// An empty or null result is treated as a failed fetch and takes the else branch.
			String adDataUrl = (String) params;
			if (null != adDataUrl && !adDataUrl.equals(""))
			{
				// Returning here schedules nothing, so a view that lost its window stays idle
				// until onWindowVisibilityChanged restarts it.
				if (!hasWindow)
					return;
				showCloseBtn = getAdCloseBtShowOrNot(adDataUrl);

				JuAdUtil.openByOutSide = getOpenAdPageByOutBrowser(adDataUrl);
				String packageNameList = getUrlParam(adDataUrl, APP_PACKAGE_NAME);
				JuAdLog.i(TAG, "JuAdUtil.openByOutSide = " + JuAdUtil.openByOutSide + "; showCloseBtn = " + showCloseBtn
						+ "; packageNameList = " + packageNameList);

				// 判断已经安装列表里是否存在所匹配的包名
				if (null != juAdManager && juAdManager.hasSameApp(packageNameList))
				{
					// If an app named in the ad's package list is already installed, the ad is
					// skipped and another fetch is tried in 10 seconds; the return skips the
					// rescheduling at the end.
					JuAdLog.i(TAG, "curr app exist!");
					rotateAdThreadDelay(10);
					return;
				}
				// 设置广告Action等相关信息
				setAdActionInfo(adDataUrl);
				// The action info is stored before display, so reportUrl already matches this ad
				// when the user taps or closes it.
				webview.showAdBanner(adDataUrl);
				startAnimation();
				rotateAdThreadDelay(refreshInterval);
			}
			else
			{
				// Clears the banner children and sends AD_FAILED (1002) to the owner, if one is
				// set.
				removeAllViews();
				if (resultHandler != null) {
					resultHandler.sendEmptyMessage(AD_FAILED);
				}
			}
			// Each call to rotateAdThreadDelay shuts down the current scheduler and makes a new
			// one, so only the last call in this method stays pending.
			rotateAdThreadDelay(refreshInterval);
		}

	}

	/**
	 * Each call shuts down the old executor and schedules one RotateAdRunnable, so at most one
	 * rotation is pending per view.
	 */
	private void rotateAdThreadDelay(long interval)
	{
		setVisibility(INVISIBLE);

		if (null != scheduler && scheduler.isShutdown() == false)
		{
			scheduler.shutdownNow();
		}
		// A fresh executor is needed because shutdownNow leaves the old one unable to accept
		// tasks.
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.schedule(new RotateAdRunnable(this), interval, TimeUnit.SECONDS);
	}

	/**
	 * 添加界面
	 */
	private void addAllViews()
	{
		// Skipped until initAd has set the reference, so the JSON constructor without adId adds no
		// views.
		if (superViewReference != null)
		{
			// Clears old children first so repeated calls do not stack duplicate web views, frames
			// or buttons.
			removeAllViews();

			// 广告列表显示页
			if (null == webview)
			{
				webview = new JuAdWebView(context, superViewReference);
			}

			webview.setInitialScale(100);

			// The web view, the frame and the button layer all take the banner size and are
			// centred; each child added later is drawn above the earlier ones.
			LayoutParams layoutParams = new LayoutParams(bannerWidth, bannerHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			addView(webview, layoutParams);

			addAdFrame();
			addAdCloseButton();
		}
	}

	/**
	 * 添加广告外框界面
	 */
	private void addAdFrame()
	{
		if (null == banner)
		{
			banner = new RelativeLayout(context);
		}

		// The drawable is looked up by name at runtime; getIdentifier returns 0 when it is absent.
		int frameId = context.getResources().getIdentifier("juad_frame", "drawable", context.getPackageName());
		banner.setBackgroundResource(frameId);
		banner.setVisibility(View.INVISIBLE);
		LayoutParams layoutParams = new LayoutParams(bannerWidth, bannerHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		addView(banner, layoutParams);
	}
	
	/**
	 * 添加广告关闭按钮
	 */
	private void addAdCloseButton()
	{
		RelativeLayout layoutBt = new RelativeLayout(context);
		LayoutParams layoutParamsBt = new LayoutParams(bannerWidth, bannerHeight);
		layoutParamsBt.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(layoutBt, layoutParamsBt);

		if (null == imageBtn)
		{
			imageBtn = new ImageButton(context);
		}
		int closeId = context.getResources().getIdentifier("juad_close", "drawable", context.getPackageName());
		imageBtn.setBackgroundResource(closeId);
		imageBtn.setAdjustViewBounds(true); // 设置允许调整边界
		imageBtn.setOnClickListener(this); // 设置单击事件响应处理方法
		imageBtn.setVisibility(View.INVISIBLE);
		// The button is a square one fifteenth of the ad width, e.g. a 480 px banner gives a 32 px
		// button.
		int btSize = JuAdUtil.getAdViewWidth() / 15;
		LayoutParams layoutParams = new LayoutParams(btSize, btSize);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The 10 px right padding keeps the close button off the banner's right edge.
		layoutBt.setPadding(0, 0, 10, 0);
		layoutBt.addView(imageBtn, layoutParams);
	}

	/**
	 * Frame and button start INVISIBLE when added; these two methods apply showAdFrame and
	 * showCloseBtn to them later.
	 */
	void controlAdFrameVisible()
	{
		if (banner != null)
		{
			if (showAdFrame)
			{
				banner.setVisibility(View.VISIBLE);
			}
			else
			{
				banner.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	void controlCloseBtVisible()
	{
		if (imageBtn != null)
		{
			if (showCloseBtn)
			{
				imageBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				imageBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * nextInt(5) + 1 yields 1 to 5, which are exactly the keys initAnimation stores, so a lookup
	 * succeeds whenever initAd has run.
	 */
	private void setRandomAnimation()
	{
		randomId = new Random().nextInt(5) + 1;

		if (animationMap.containsKey(randomId))
		{
			AnimationController control = new AnimationController(this, animationListener);
			control.animateAndSwapWebView(animationMap.get(randomId));
		}
	}

	private void initAnimation()
	{
		animationMap.put(1, AnimationType.ROTATE_HORIZONTAL_AXIS);
		animationMap.put(2, AnimationType.ANIMATION_ALPHA);
		animationMap.put(3, AnimationType.ROTATE_VERTICAL_AXIS);
		animationMap.put(4, AnimationType.TRANSLATE_LEFT);
		animationMap.put(5, AnimationType.TRANSLATE_RIGHT);
	}

	/**
	 * Inits the In App Ad View parameters.
	 * 
	 * @param context
	 *            the Context of the parent Activity of InAppAdView.
	 */
	private void initAd(Context context, String key)
	{
		// Must come before the size, view and manager setup below, all of which use this context.
		this.context = context;

		// Banner size is computed once from the context here; bannerWidth and bannerHeight only
		// change afterwards through the private setters.
		JuAdUtil.initAdViewSize(context);
		bannerWidth = JuAdUtil.getAdViewWidth();
		bannerHeight = JuAdUtil.getAdViewHeight();

		initAnimation();

		// Views must be built after this reference is set, because addAllViews does nothing while
		// it is null.
		superViewReference = new WeakReference<RelativeLayout>(this);

		this.key = key;
		// Starting with both flags true means the first visibility callback does not schedule a
		// second cycle.
		hasWindow = true;
		isScheduled = true;

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		addAllViews();
		// This manager replaces any earlier one; InitRunnable only creates one when this field is
		// null.
		juAdManager = new JuAdManager(new WeakReference<Context>(context), key);
		juAdManager.checkPermission(context);

		timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				juAdManager.getLocationData();
			}
		};
		
		// The location is fetched immediately and then every hour (3600000 ms) on the Timer's own
		// thread, until the view leaves its window.
		timer.schedule(task, 0, UPDATE_LOCATION_INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Only the location timer is cancelled here; the ad scheduler is stopped through the
		// hasWindow checks and by onClick.
		super.onDetachedFromWindow();
		if (null != timer)
		{
			timer.cancel();
		}
	}

	public void setShowAdFrame(boolean b)
	{
		showAdFrame = b;
	}

	/**
	 * 设置ad view 的view的大小
	 * 
	 * @param px
	 *            int
	 */
	private void setAdViewWidth(int px)
	{
		try
		{
			JuAdUtil.setAdViewWidth(context, px);
			bannerWidth = JuAdUtil.getAdViewWidth();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 设置ad view 的view的大小
	 * 
	 * @param px
	 *            int
	 */
	private void setAdViewHeight(int px)
	{
		try
		{
			JuAdUtil.setAdViewHeight(context, px);
			bannerHeight = JuAdUtil.getAdViewHeight();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the animation mode to use.
	 * 
	 * @param animationType
	 *            the mode to use.
	 */
	public void setAnimationMode(AnimationType animationType)
	{
		this.animationType = animationType;
	}

	/**
	 * Sets the result handler for the JuAd.
	 * 
	 * @param resultHandler
	 *            the handler to use.
	 */
	public void setResultHandler(Handler resultHandler)
	{
		this.resultHandler = resultHandler;
	}

	Handler getResultHandler()
	{
		return resultHandler;
	}

	public Handler getApkDownloadHandler()
	{
		return apkDownloadHandler;
	}

	/**
	 * Starts the first fetch after a 3-second delay, unless the current ad has an APK download in
	 * progress; the download handler restarts the cycle later in that case.
	 */
	public void requestAd()
	{
		setVisibility(View.INVISIBLE);

		boolean hasDownloadTask = false;
		// The lookup uses the current reportUrl, which is empty before the first ad has been
		// parsed.
		if (null != AdActionInfoMap.getAdInfoHashMap().get(reportUrl))
		{
			hasDownloadTask = AdActionInfoMap.getAdInfoHashMap().get(reportUrl).getHasDownloadTask();
		}

		if (!hasDownloadTask)
		{
			startInitRunnable(3);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		JuAdLog.v(TAG, "onWindowVisibilityChanged, visibility = " + visibility);
		// Becoming visible resumes fetching and removes the app-install receiver held in
		// DownloadManager's static fields.
		if (visibility == View.VISIBLE)
		{
			hasWindow = true;

			boolean hasDownloadTask = false;
			if (null != AdActionInfoMap.getAdInfoHashMap().get(reportUrl))
			{
				hasDownloadTask = AdActionInfoMap.getAdInfoHashMap().get(reportUrl).getHasDownloadTask();
			}

			JuAdLog.v(TAG, "onWindowVisibilityChanged, hasDownloadTask = " + hasDownloadTask + ", isScheduled = "
					+ isScheduled);
			// The cycle is restarted only if nothing is pending, so returning to the screen during
			// a download does not fetch early.
			if (!hasDownloadTask && !isScheduled)
			{
				startAdThread();
			}

			// 注销已注册的应用安装监听Receiver
			JuAdLog.v(TAG, "onWindowVisibilityChanged, DownloadManager.appListenerBroadcast = "
					+ DownloadManager.appListenerBroadcast + ", DownloadManager.hasAppListener = "
					+ DownloadManager.hasAppListener);

			// Unregistering can throw if the receiver was already removed, so the failure is
			// logged and the static fields are still cleared.
			if (null != DownloadManager.appListenerBroadcast && DownloadManager.hasAppListener)
			{
				JuAdLog.v(TAG, "onWindowVisibilityChanged, unregisterReceiver");

				try
				{
					context.unregisterReceiver(DownloadManager.appListenerBroadcast);
				}
				catch (Exception e)
				{
					JuAdLog.v(TAG, "onWindowVisibilityChanged, unregisterReceiver " + e.toString());
				}

				DownloadManager.hasAppListener = false;
				DownloadManager.appListenerBroadcast = null;
			}
		}
		else
		{
			// Any other visibility stops the cycle at the next scheduled check instead of
			// cancelling the scheduler.
			hasWindow = false;
			isScheduled = false;
		}
	}

	Animation getAnimFirstHalf()
	{
		return animFirstHalf;
	}

	void setAnimFirstHalf(Animation animation)
	{
		animFirstHalf = animation;
	}

	void setAnimSecHalf(Animation animation)
	{
		animSecHalf = animation;
	}

	/**
	 * 动画前半段结束后开始后半段动画
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Chains the two halves: only the end of the first half starts the second half on this
			// view; the end of the second half does nothing.
			if (animation.equals(animFirstHalf))
			{
				startAnimation(animSecHalf);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	};

	/**
	 * The method is responsible for the animation management. Regulates the animation on the Ad banner.
	 */
	private void startAnimation()
	{
		AnimationController control = new AnimationController(this, animationListener);

		// Each fixed type maps straight to the same controller call; RANDOM picks one of the five
		// per ad.
		switch (animationType)
		{
			case ROTATE_HORIZONTAL_AXIS:
				control.animateAndSwapWebView(AnimationType.ROTATE_HORIZONTAL_AXIS);
				break;

			case ANIMATION_ALPHA:
				control.animateAndSwapWebView(AnimationType.ANIMATION_ALPHA);
				break;

			case ROTATE_VERTICAL_AXIS:
				control.animateAndSwapWebView(AnimationType.ROTATE_VERTICAL_AXIS);
				break;

			case TRANSLATE_LEFT:
				control.animateAndSwapWebView(AnimationType.TRANSLATE_LEFT);
				break;

			case TRANSLATE_RIGHT:
				control.animateAndSwapWebView(AnimationType.TRANSLATE_RIGHT);
				break;

			case RANDOM:
				setRandomAnimation();
				break;

			default:
				break;
		}
	}

	/**
	 * Parses the action and report URLs from the ad string; the report URL becomes the shared map
	 * key for this ad.
	 */
	private void setAdActionInfo(String adBannerUrl)
	{
		String actionUrl = getUrlParam(adBannerUrl, ACTION_URL);
		reportUrl = getUrlParam(adBannerUrl, ACTION_REPORT_URL);

		JuAdLog.i(TAG, "reportUrl = " + reportUrl + ", actionUrl + " + actionUrl);
		AdActionInfo adActionInfo = new AdActionInfo();
		// The single-argument URLDecoder.decode uses the platform default charset.
		adActionInfo.setActionUrl(URLDecoder.decode(actionUrl));
		adActionInfo.setReportUrl(reportUrl);

		// The first info stored for a report URL is kept; a repeated URL does not overwrite it or
		// its download flag.
		if (null == AdActionInfoMap.getAdInfoHashMap().get(reportUrl))
		{
			AdActionInfoMap.getAdInfoHashMap().put(reportUrl, adActionInfo);
		}
	}

	/**
	 * Returns the text between the first occurrence of the prefix and the next semicolon, e.g.
	 * "x;HIAD.action_url=abc;y" gives "abc"; a missing prefix or no following semicolon gives "".
	 */
	private String getUrlParam(String adBannerUrl, String adaction_url_prefix)
	{
		String strActionUrl = "";
		int i = adBannerUrl.indexOf(adaction_url_prefix);
		if (i >= 0)
		{
			int len = adaction_url_prefix.length();
			String s = adBannerUrl.substring(i + len);
			int index = s.indexOf(SEMICOLON);
			if (index >= 0)
			{
				strActionUrl = s.substring(0, index);
			}
		}

		return strActionUrl;
	}

	/**
	 * Success and failure both resume the cycle the same way.
	 */
	private void downloadApkSuccess()
	{
		if (hasWindow)
		{
			startAdThread();
		}
	}

	private void downloadApkFailed()
	{
		if (hasWindow)
		{
			startAdThread();
		}
	}

	/**
	 * Clears the download flag for the current ad, then resumes quickly if the cycle is already
	 * set up, or from InitRunnable if not.
	 */
	private void startAdThread()
	{
		if (null != AdActionInfoMap.getAdInfoHashMap().get(reportUrl))
		{
			AdActionInfoMap.getAdInfoHashMap().get(reportUrl).setHasDownloadTask(false);
		}

		// Set before scheduling so a visibility change does not start a second cycle at the same
		// time.
		isScheduled = true;
		// With a web view and a live scheduler, the next ad comes in 1 second; otherwise
		// InitRunnable runs at once and rebuilds the manager if needed.
		if (null != webview && null != scheduler && scheduler.isShutdown() == false)
		{
			rotateAdThreadDelay(1);
		}
		else
		{
			startInitRunnable(0);
		}
	}

	/**
	 * Replaces any pending task with one InitRunnable after the given seconds, e.g. 3 from
	 * requestAd and 0 from startAdThread.
	 */
	private void startInitRunnable(int interval)
	{
		if (null != scheduler && scheduler.isShutdown() == false)
		{
			scheduler.shutdownNow();
		}
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.schedule(new InitRunnable(this, key), interval, TimeUnit.SECONDS);
	}

	/**
	 * 上报广告事件用户行为。
	 * 
	 * @param op
	 *            意图行为类型，例如 closeBanner:关闭banner显示区域
	 */
	private void submitAction(String op)
	{

		if (null != juAdManager)
		{
			// The placeholder in the report URL is filled with the action, e.g. "r?a=@actionType"
			// becomes "r?a=closeBanner"; with no ad parsed yet, reportUrl is empty.
			juAdManager.submitAdAction(reportUrl.replace(REPLACECHAR, op));
		}

		JuAdLog.v(TAG, "submitAction op = " + op + ", reportUrl.replace(REPLACECHAR, op) = "
				+ reportUrl.replace(REPLACECHAR, op));
	}

	public String getReportUrl()
	{
		return reportUrl;
	}

	/**
	 * Exposes the shared static map itself, not a copy, so changes through it affect every view.
	 */
	public HashMap<String, AdActionInfo> getAdInfoHashMap()
	{
		return AdActionInfoMap.getAdInfoHashMap();
	}
}
