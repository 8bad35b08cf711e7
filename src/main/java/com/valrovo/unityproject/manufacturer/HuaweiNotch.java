/*
 * Queries the Huawei notch utility class by reflection through the activity's class loader; any
 * failure, such as the class being absent, counts as no notch or a height of 0.
 */
package com.valrovo.unityproject.manufacturer;

import android.app.Activity;

import com.valrovo.unityproject.core.AbstractNotch;

/**
 * 华为刘海：HwNotchSizeUtil
 */
public class HuaweiNotch extends AbstractNotch {
    private static final String NOTCH_UTIL = "com.huawei.android.util.HwNotchSizeUtil";

    @Override
    protected boolean hasNotch(Activity activity) {
        try {
            Class<?> cls = activity.getClassLoader().loadClass(NOTCH_UTIL);
            // invoke(null) calls the static method; a null result fails on unboxing and is caught
            // as no notch.
            return (Boolean) cls.getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int getNotchHeight(Activity activity) {
        try {
            Class<?> cls = activity.getClassLoader().loadClass(NOTCH_UTIL);
            // 返回[宽, 高]
            int[] size = (int[]) cls.getMethod("getNotchSize").invoke(null);
            return size[1];
        } catch (Exception e) {
            return 0;
        }
    }
}
