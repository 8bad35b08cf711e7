/*
 * Reports a notch when the package manager lists a vendor system feature; no vendor height source
 * is read, so the height is the status bar height.
 */
package com.valrovo.unityproject.manufacturer;

import android.app.Activity;

import com.valrovo.unityproject.core.AbstractNotch;

/**
 * OPPO刘海：系统特性com.oppo.feature.screen.heteromorphism
 */
public class OppoNotch extends AbstractNotch {

    @Override
    protected boolean hasNotch(Activity activity) {
        return activity.getPackageManager()
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    @Override
    protected int getNotchHeight(Activity activity) {
        // 厂商未提供高度接口，用状态栏高度
        return getStatusBarHeight(activity);
    }
}
