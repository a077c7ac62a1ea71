/*
 * A Serializable bean for one ad's action url, report url and download flag. hasDownloadTask
 * starts false until setHasDownloadTask is called.
 */
package com.huawei.hiad.core.data;

import java.io.Serializable;

/**
 * What is known of a shown ad: its action url, its report url and whether an APK download of it runs.
 * It travels to the in-app browser inside an Intent, so it is Serializable.
 */
public class AdActionInfo implements Serializable {
	/**
	 * The fixed version id lets a copy written into an Intent be read back by this same class.
	 */
	private static final long serialVersionUID = 1L;

	private String actionUrl;
	private String reportUrl;
	private boolean hasDownloadTask = false;

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public boolean getHasDownloadTask() {
		return hasDownloadTask;
	}

	public void setHasDownloadTask(boolean hasDownloadTask) {
		this.hasDownloadTask = hasDownloadTask;
	}
}
