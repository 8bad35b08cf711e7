/*
 * Treats the device as notched when the platform string resource that describes the built-in
 * display cutout exists and is non-empty, and uses the status bar height as the notch height.
 */
package com.valrovo.unityproject.manufacturer;

import android.app.Activity;
import android.text.TextUtils;

import com.valrovo.unityproject.core.AbstractNotch;

/**
 * 三星刘海：系统资源config_mainBuiltInDisplayCutout非空表示有刘海
 */
public class SamsungNotch extends AbstractNotch {

    @Override
    protected boolean hasNotch(Activity activity) {
        try {
            int resId = activity.getResources()
                    .getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            // A resId of 0 means the resource is absent, and the check short-circuits before
            // getString, which would throw on 0.
            return resId > 0 && !TextUtils.isEmpty(activity.getResources().getString(resId));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int getNotchHeight(Activity activity) {
        // 厂商未提供高度接口，用状态栏高度
        return getStatusBarHeight(activity);
    }
}
