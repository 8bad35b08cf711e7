/*
 * Asks a vendor display class, loaded by reflection through the activity's class loader, whether
 * the notch feature flag is supported, and uses the status bar height as the notch height.
 */
package com.valrovo.unityproject.manufacturer;

import android.app.Activity;

import com.valrovo.unityproject.core.AbstractNotch;

/**
 * 锤子刘海：DisplayUtilsSmt.isFeatureSupport(0x1)
 */
public class SmartisanNotch extends AbstractNotch {
    // 0x00000001 表示有刘海
    private static final int SMARTISAN_NOTCH = 0x00000001;

    @Override
    protected boolean hasNotch(Activity activity) {
        try {
            Class<?> cls = activity.getClassLoader().loadClass("smartisanos.api.DisplayUtilsSmt");
            // isFeatureSupport is static, so invoke gets a null receiver; a missing class or
            // method ends in the catch and yields false.
            return (Boolean) cls.getMethod("isFeatureSupport", int.class).invoke(null, SMARTISAN_NOTCH);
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
