/*
 * Reads a system property through reflection on the hidden SystemProperties class, where 1 means a
 * notch, and takes the height from a platform dimension resource, or the status bar height when
 * that resource is absent.
 */
package com.valrovo.unityproject.manufacturer;

import android.app.Activity;

import com.valrovo.unityproject.core.AbstractNotch;

/**
 * 小米刘海：系统属性ro.miui.notch为1表示有刘海
 */
public class XiaomiNotch extends AbstractNotch {

    @Override
    protected boolean hasNotch(Activity activity) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            int value = (Integer) cls.getMethod("getInt", String.class, int.class)
                    .invoke(null, "ro.miui.notch", 0);
            return value == 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int getNotchHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
        if (resId > 0) {
            return activity.getResources().getDimensionPixelSize(resId);
        }
        return getStatusBarHeight(activity);
    }
}
