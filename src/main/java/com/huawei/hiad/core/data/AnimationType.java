/*
 * The new-ad animations; AnimationController plays nothing for RANDOM.
 */
package com.huawei.hiad.core.data;

/**
 * The animations that InAppAdView plays on each new ad.
 */
public enum AnimationType {
	ROTATE_HORIZONTAL_AXIS, ROTATE_VERTICAL_AXIS, ANIMATION_ALPHA, TRANSLATE_LEFT, TRANSLATE_RIGHT, RANDOM
}
