/*
 * Keeps one process-wide map from report url to AdActionInfo in a static field. The setter swaps
 * in a new map, so maps fetched earlier no longer change with it.
 */
package com.huawei.hiad.android.data;

import com.huawei.hiad.core.data.AdActionInfo;

import java.util.HashMap;

/**
 * The ads' action information, keyed by report url, shared by the banner and the in-app browser.
 */
public class AdActionInfoMap {
	private static HashMap<String, AdActionInfo> adInfoHashMap = new HashMap<String, AdActionInfo>();

	public static HashMap<String, AdActionInfo> getAdInfoHashMap() {
		return adInfoHashMap;
	}

	public static void setAdInfoHashMap(HashMap<String, AdActionInfo> adInfoHashMap) {
		AdActionInfoMap.adInfoHashMap = adInfoHashMap;
	}
}
