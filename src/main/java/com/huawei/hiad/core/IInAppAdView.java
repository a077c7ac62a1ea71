/*
 * The calls a host app makes on the banner: set its handler, animation and frame, then requestAd.
 */
package com.huawei.hiad.core;

import android.os.Handler;

import com.huawei.hiad.core.data.AnimationType;

/**
 * What a host app calls on the banner ad control.
 */
public interface IInAppAdView
{
	void requestAd();

	void setResultHandler(Handler resultHandler);

	void setAnimationMode(AnimationType animationType);

	void setShowAdFrame(boolean b);
}
