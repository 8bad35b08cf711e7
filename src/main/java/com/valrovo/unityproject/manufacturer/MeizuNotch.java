/*
 * Detects a notch from a vendor feature flag read by reflection, and gives its pixel height from a
 * platform dimension resource, or the status bar height when that resource is absent.
 */
package com.valrovo.unityproject.manufacturer;

import android.app.Activity;

import com.valrovo.unityproject.core.AbstractNotch;

/**
 * 魅族刘海：FlymeFeature.IS_FRINGE_DEVICE
 */
public class MeizuNotch extends AbstractNotch {

    @Override
    protected boolean hasNotch(Activity activity) {
        try {
            Class<?> cls = Class.forName("flyme.config.FlymeFeature");
            // The field is static, so null is passed as the instance; any reflection failure means
            // no notch.
            return cls.getDeclaredField("IS_FRINGE_DEVICE").getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int getNotchHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("fringe_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, which sends this to the status
        // bar fallback.
        if (resId > 0) {
            return activity.getResources().getDimensionPixelSize(resId);
        }
        return getStatusBarHeight(activity);
    }
}
