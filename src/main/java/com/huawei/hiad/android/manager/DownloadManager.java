/*
 * Downloads an APK from a URL on a background thread into a folder on storage, showing a progress
 * notification, then opens the system installer for it. Progress and outcome pass from the worker
 * thread to DownLoadHandler, which updates the notification and forwards success or failure codes
 * to the handler given through setApkDownloadHandler. The notification's stop button sends a
 * broadcast that sets cancelUpdate, and the copy loop checks that flag after every read. When a
 * package-added broadcast names the downloaded archive's package, an install action is reported. A
 * scan task then checks running processes every five seconds, up to a fixed count, to report a run
 * action. setJuAdParentActivity and setApkDownloadHandler should be called before start, because
 * receivers are registered on that context and handler messages are ignored without it.
 */
package com.huawei.hiad.android.manager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.huawei.hiad.android.request.HttpGetRequest;
import com.huawei.hiad.android.util.JuAdLog;
import com.huawei.hiad.android.util.JuAdUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * One instance tracks one download, and the notification id is fixed, so instances running at the
 * same time share one notification slot.
 */
public class DownloadManager {

	private static final int DOWNLOAD_SUCCESS = 0;

	private static final int DOWNLOADING = 1;

	private static final int DOWNLOAD_FAILED = 2;

	/**
	 * The same id is used by every notify and cancel call, so each progress update replaces the
	 * same notification.
	 */
	private static final int NOTIFICATION_ID = 18;

	/**
	 * Milliseconds between process scans; with SCAN_COUNT at 36, scanning stops after about 36 × 5
	 * s = 180 s.
	 */
	private static final int SCAN_TIME = 5000;

	private static final int SCAN_COUNT = 36;

	/**
	 * Has no leading slash, so java.io.File resolves it against the process's working directory.
	 */
	private static final String TEMPATH = "sdcard/juadDownload/";

	private static final String TAG = "DownloadManager";

	private DownLoadHandler downloadHandler;

	private Handler apkDownloadHandler;

	private Handler scanAppRunHandler;

	private IntentFilter intentFilter;

	private DownloadBroadcast downloadBroadcast;

	private IntentFilter apkInstallListener;

	/**
	 * Static, so it is shared by all instances; unregisterAppReceiver sets it to null and the next
	 * instance's init creates a new one.
	 */
	public static AppListenerBroadcast appListenerBroadcast = null;

	private Context context;

	private String downloadUrl;

	private String reportUrl;

	private File tempFile = null;

	/**
	 * volatile because the download thread reads it while the stop receiver sets it on another
	 * thread.
	 */
	private volatile boolean cancelUpdate = false;

	private static final String STOP_DOWNLOAD_ACTION = "android.intent.action.STOP_BROADCAST";

	/**
	 * Holds the last percentage reported; the copy loop posts a new message only after the value
	 * rises by at least 3 points.
	 */
	private int downloadPercent = 0;

	private int progressBarId;

	private int downloadTextId;

	private Notification notification = null;

	private NotificationManager manager = null;

	private Context juadContext;

	private int stopImageId;

	private ScanAppRunThread scanAppRunThread;

	/**
	 * Counts scan runs since the matching install broadcast and is reset to 0 there and when the
	 * app is found running.
	 */
	private int scanCount = 0;

	private String appPackageName;

	public static boolean hasAppListener = false;

	private String fileName;

	private int fileNameId;

	/**
	 * Total size supplied by the caller and used as the divisor for the percentage, so a wrong
	 * value skews the progress shown.
	 */
	private long contentLength;

	/**
	 * Placeholder in reportUrl that submitAction replaces with "run" or "install".
	 */
	private static final String REPLACECHAR = "@actionType";

	private static final String RUN = "run";

	private static final String INSTALL = "install";

	public DownloadManager(Context context, String downloadUrl,
			String reportUrl, long contentLength) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.reportUrl = reportUrl;
		this.contentLength = contentLength;
		JuAdLog.i("url", "DownloadManager, downloadUrl = " + this.downloadUrl
				+ ", reportUrl = " + this.reportUrl);
		init();
	}

	/**
	 * Every drawable, layout and view id is looked up by name in the host package; getIdentifier
	 * returns 0 when a name is missing.
	 */
	private void init() {
		int downloadImage = context.getResources().getIdentifier(
				"download_icon", "drawable", context.getPackageName());
		notification = new Notification(downloadImage, "", // this info will
															// hide
				System.currentTimeMillis());
		int downLoadLayout = context.getResources().getIdentifier(
				"download_layout", "layout", context.getPackageName());
		notification.contentView = new RemoteViews(context.getPackageName(),
				downLoadLayout);
		progressBarId = context.getResources().getIdentifier(
				"downloadProgressBar", "id", context.getPackageName());
		downloadTextId = context.getResources().getIdentifier(
				"downloadProgressText", "id", context.getPackageName());
		stopImageId = context.getResources().getIdentifier("downloadStop",
				"id", context.getPackageName());
		fileNameId = context.getResources().getIdentifier("downloadFileName",
				"id", context.getPackageName());
		// The maximum is 100, so percentage values map directly onto the bar.
		notification.contentView.setProgressBar(progressBarId, 100, 0, false);
		notification.contentView.setTextViewText(downloadTextId,
				downloadPercent + "%");
		Intent intent = new Intent(STOP_DOWNLOAD_ACTION);
		// The same PendingIntent fires for a tap on the whole notification and on the stop image,
		// so both cancel the download.
		notification.contentIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		notification.contentView.setOnClickPendingIntent(stopImageId,
				notification.contentIntent);
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Binds to the looper of the constructing thread, so construction needs a thread that has
		// a looper, since Looper.myLooper returns null otherwise.
		downloadHandler = new DownLoadHandler(Looper.myLooper());
		intentFilter = new IntentFilter();
		intentFilter.addAction(STOP_DOWNLOAD_ACTION);
		downloadBroadcast = new DownloadBroadcast();

		apkInstallListener = new IntentFilter();
		apkInstallListener.addAction(Intent.ACTION_PACKAGE_ADDED);
		apkInstallListener.addDataScheme("package");
		appListenerBroadcast = new AppListenerBroadcast();
	}

	/**
	 * The stop receiver is registered only if juadContext was set beforehand; both flags are reset
	 * so the instance can be started again.
	 */
	public void start() {
		if (juadContext != null) {
			juadContext.registerReceiver(downloadBroadcast, intentFilter);
		}
		hasAppListener = false;
		cancelUpdate = false;
		manager.notify(NOTIFICATION_ID, notification);
		downFile(downloadUrl);
		Toast.makeText(context, "start download app!", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * A null context is not stored; it makes the handler report a download failure at once.
	 */
	public void setJuAdParentActivity(Context juadContext) {
		if (juadContext != null) {
			this.juadContext = juadContext;
			JuAdLog.i(TAG, "juadContext = " + this.juadContext);
		} else {
			downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
	}

	public void destroy() {
		this.unregisterDownReceiver();
	}

	/**
	 * The package-added receiver is registered before the installer opens so the broadcast that
	 * follows installation is caught; hasAppListener tells unregisterAppReceiver there is
	 * something to remove.
	 */
	private void install(File file, Context context) {
		if (context != null) {
			context.registerReceiver(appListenerBroadcast, apkInstallListener);
		}
		hasAppListener = true;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

	}

	/**
	 * All network and file work runs on a new plain thread, and results go to downloadHandler on
	 * the looper captured in init.
	 */
	private void downFile(final String url) {
		JuAdLog.i(TAG, "url = " + url);
		new Thread() {
			public void run() {
				try {
					URL fileUrl = new URL(url);
					HttpURLConnection urlConn = (HttpURLConnection) fileUrl
							.openConnection();
					InputStream is = urlConn.getInputStream();
					// The name is everything after the last slash, so a URL ending in /app.apk
					// gives app.apk, and a query string stays part of the name.
					fileName = url.substring(url.lastIndexOf("/") + 1);
					notification.contentView.setTextViewText(fileNameId,
							fileName);
					if (is != null) {
						File rootFile = new File(TEMPATH);
						// mkdir creates only the last folder, so its parent must already exist.
						if (!rootFile.exists() && (!rootFile.isDirectory())) {
							rootFile.mkdir();
						}
						tempFile = new File(TEMPATH + fileName);
						// An earlier file with the same name is replaced rather than appended to.
						if (tempFile.exists()) {
							tempFile.delete();
						}
						tempFile.createNewFile();
						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fos = new FileOutputStream(tempFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						int read = -1;
						byte[] buff = new byte[1024];
						long curLength = 0;
						int download_count = 0;
						// Cancellation is checked after each read, so at most one 1024-byte buffer
						// is read after stop, and that buffer is not written.
						while ((read = bis.read(buff)) != -1) {
							if (cancelUpdate)
								break;
							bos.write(buff, 0, read);
							curLength += read;
							// Example: 300 KB read of a 1000 KB file gives 30; if the last
							// reported value was 28, the difference of 2 is below 3 and no message
							// is sent.
							download_count = (int) ((curLength / (double) contentLength) * 100);
							if (download_count
									- DownloadManager.this.downloadPercent >= 3) {
								// The message also carries the percentage in obj, but the handler
								// reads this field instead.
								DownloadManager.this.downloadPercent = download_count;
								Message msg = downloadHandler.obtainMessage(
										DOWNLOADING, download_count);
								downloadHandler.sendMessage(msg);
							}
						}
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						is.close();
						bis.close();
					}
					// On cancellation the partial file is deleted and no success message is sent,
					// because the stop receiver has already reported failure.
					if (!cancelUpdate) {
						Message msg = downloadHandler.obtainMessage(
								DOWNLOAD_SUCCESS, tempFile);
						downloadHandler.sendMessage(msg);
					} else {
						tempFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					JuAdLog.i(TAG, "download error, notify DOWNLOAD_FAILED");
					downloadHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				}
			}
		}.start();
	}

	/**
	 * Runs on the looper captured in init, so notification updates and the installer launch happen
	 * on that thread.
	 */
	class DownLoadHandler extends Handler {

		public DownLoadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Without an apk handler every message is ignored, including success, so no install
			// happens.
			if (msg != null && apkDownloadHandler != null) {
				switch (msg.what) {
				case DOWNLOADING:
					notification.contentView.setTextViewText(downloadTextId,
							downloadPercent + "%");
					notification.contentView.setProgressBar(progressBarId, 100,
							downloadPercent, false);
					manager.notify(NOTIFICATION_ID, notification);
					break;
				case DOWNLOAD_SUCCESS:
					// 取消通知
					JuAdLog.v(TAG, "download success");
					// The stop receiver is removed first so a late tap on stop cannot report
					// failure after a success.
					unregisterDownReceiver();
					apkDownloadHandler.sendEmptyMessage(JuAdUtil.APK_DOWNLOAD_SUCCESS);
					notification.contentView.setTextViewText(downloadTextId,
							"download success");
					// Reset so the next start begins reporting progress from 0.
					downloadPercent = 0;
					manager.cancel(NOTIFICATION_ID);
					File file = (File) msg.obj;
					// Reads the archive's package name into appPackageName before installing, so
					// the package-added receiver has a name to match.
					getAppInfo(juadContext, TEMPATH + fileName);
					install(file, juadContext);
					break;
				case DOWNLOAD_FAILED:
					unregisterDownReceiver();
					JuAdLog.v(TAG, "download failed");
					manager.cancel(NOTIFICATION_ID);
					apkDownloadHandler.sendEmptyMessage(JuAdUtil.APK_DOWNLOAD_FAILED);
					break;
				}
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Only sets the flag; the download thread notices it at its next read.
	 */
	class DownloadBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(STOP_DOWNLOAD_ACTION)) {
				cancelUpdate = true;
				manager.cancel(NOTIFICATION_ID);
				unregisterDownReceiver();
				if (apkDownloadHandler != null) {
					apkDownloadHandler.sendEmptyMessage(JuAdUtil.APK_DOWNLOAD_FAILED);
				}
				Toast.makeText(context, "delete task success!", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	public void setApkDownloadHandler(Handler apkDownloadHandler) {
		this.apkDownloadHandler = apkDownloadHandler;
	}

	/**
	 * getPackageArchiveInfo parses the file on disk and returns null for an unreadable archive,
	 * which leaves appPackageName unchanged.
	 */
	private void getAppInfo(Context context, String fileName) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(fileName,
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				appPackageName = appInfo.packageName;
			}
		}
	}

	/**
	 * Keyed by process name; an app's default process name is its package name, which is what
	 * ScanAppRunThread looks up. Returns null when juadContext is unset.
	 */
	private Map<String, RunningAppProcessInfo> getRunningProcess() {
		if (juadContext == null) {
			return null;
		}
		ActivityManager mActivityManager = (ActivityManager) juadContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> run = mActivityManager
				.getRunningAppProcesses();
		Map<String, RunningAppProcessInfo> map = new HashMap<String, RunningAppProcessInfo>();
		for (RunningAppProcessInfo appProcess : run) {
			if (appProcess.processName.equals("system")
					|| appProcess.processName.equals("com.Android.phone")) {
				continue;
			}
			String name = appProcess.processName;
			map.put(name, appProcess);
		}
		return map;

	}

	/**
	 * Never started as a thread; it is posted as a Runnable to scanAppRunHandler, so run executes
	 * on that handler's looper, once per post.
	 */
	class ScanAppRunThread extends Thread {

		private String packageName;

		public ScanAppRunThread(String packageName) {
			this.packageName = packageName;
		}

		@Override
		public void run() {
			// Incremented on every run; the task re-posts itself while the count is below
			// SCAN_COUNT.
			scanCount++;
			Map<String, RunningAppProcessInfo> processMap = getRunningProcess();
			JuAdLog.v(TAG, "ScanAppRunThread run, processMap = "
					+ processMap.toString());
			if (processMap != null && (!processMap.isEmpty())) {
				if (this.packageName != null
						&& processMap.containsKey(packageName)) {
					JuAdLog.v(TAG, "check " + packageName + " is running!");
					scanCount = 0;
					// Once the app is found running, the action is reported and both references
					// are cleared so no further scans are scheduled.
					submitAction(RUN);
					scanAppRunHandler.removeCallbacks(scanAppRunThread);
					scanAppRunThread.interrupt();
					scanAppRunThread = null;
					scanAppRunHandler = null;
				} else {
					if (scanCount < SCAN_COUNT) {
						startScanThread();
					} else {
						scanAppRunHandler.removeCallbacks(scanAppRunThread);
						scanAppRunThread.interrupt();
						scanAppRunThread = null;
						scanAppRunHandler = null;
						JuAdLog.v(TAG, "stop check app isRunning thread!");
					}
					JuAdLog.v(TAG, "check " + packageName
							+ " not running! checkCount = " + scanCount);
				}
			}
			super.run();
		}
	}

	/**
	 * Does nothing once scanAppRunHandler has been cleared, which ends the scan chain.
	 */
	private void startScanThread() {
		if (scanAppRunHandler != null) {
			scanAppRunHandler.postDelayed(scanAppRunThread, SCAN_TIME);
		}
	}

	/**
	 * The flag and the static receiver are cleared whether or not unregistering succeeds; the
	 * catch covers a receiver not registered on this context.
	 */
	public void unregisterAppReceiver() {
		JuAdLog.v(TAG, "unregisterAppReceiver, hasAppListener = "
				+ hasAppListener + ", juadContext = " + juadContext
				+ ", appListenerBroadcast = " + appListenerBroadcast);
		if (hasAppListener && juadContext != null
				&& appListenerBroadcast != null) {
			try {
				juadContext.unregisterReceiver(appListenerBroadcast);
				JuAdLog.v(TAG, "unregisterAppReceiver success!!!");
			} catch (Exception e) {
				hasAppListener = false;
				JuAdLog.v(TAG, "unregisterAppReceiver " + e.toString());
			}
		}
		hasAppListener = false;
		appListenerBroadcast = null;
	}

	class AppListenerBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// getDataString has the form "package:" followed by the name, and substring(8)
				// drops that 8-character prefix.
				String packageName = intent.getDataString().substring(8);
				JuAdLog.v(TAG, "install success packageName = " + packageName
						+ "; appPackageName = " + appPackageName);
				if (appPackageName != null && appPackageName.equals(packageName)) {
					submitAction(INSTALL);
					if (scanAppRunThread == null) {
						scanAppRunThread = new ScanAppRunThread(appPackageName);
					}
					if (scanAppRunHandler == null) {
						// Binds to the looper of the thread delivering the broadcast, which for a
						// receiver registered without a handler is the main thread.
						scanAppRunHandler = new Handler();
					}
					unregisterAppReceiver();
					scanCount = 0;
					// Removing any pending post keeps repeated broadcasts from scheduling two scan
					// chains; the first check runs after one second.
					scanAppRunHandler.removeCallbacks(scanAppRunThread);
					scanAppRunHandler.postDelayed(scanAppRunThread, 1000);
				}
			}
		}
	}

	/**
	 * The field is nulled after unregistering, so later calls from the success, failure and stop
	 * paths do nothing.
	 */
	private void unregisterDownReceiver() {
		try {
			if (juadContext != null && downloadBroadcast != null) {
				juadContext.unregisterReceiver(downloadBroadcast);
				downloadBroadcast = null;
				JuAdLog.v(TAG, "unregisterDownReceiver success");
			}
		} catch (Exception e) {
			JuAdLog.v(TAG, "unregisterDownReceiver " + e.toString());
		}
	}


	private void submitAction(String actionType) {
		if (reportUrl != null && !"".equals(reportUrl)) {
			final String url = reportUrl.replace(REPLACECHAR, actionType);
			new Thread() {

				@Override
				public void run() {
					super.run();
					HttpGetRequest getReq = new HttpGetRequest(context);
					try {
						HttpResponse resp = getReq.get(url);
						if (resp != null
								&& resp.getStatusLine().getStatusCode() == 200) {
							JuAdLog.v(TAG, "submit ad action success");
						}
					} catch (IllegalStateException e) {
						JuAdLog.v(TAG, "submit ad action failed");
					}
				}

			}.start();
			JuAdLog.v(TAG, "submitAction op = " + actionType
					+ ", reportUrl.replace(REPLACECHAR, op) = "
					+ reportUrl.replace(REPLACECHAR, actionType));
		}
	}
}
