/*
 * Detects a notch through the platform's DisplayCutout API, reading the decor view's current
 * window insets on every call.
 */
package com.valrovo.unityproject.manufacturer;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.valrovo.unityproject.core.AbstractNotch;

/**
 * Android P 标准刘海：DisplayCutout；窗口未attach时取不到，按无刘海
 */
public class GooglePNotch extends AbstractNotch {

    @Override
    protected boolean hasNotch(Activity activity) {
        return getCutout(activity) != null;
    }

    @Override
    protected int getNotchHeight(Activity activity) {
        DisplayCutout cutout = getCutout(activity);
        // The height is the top safe inset, so a cutout on another edge gives 0 here.
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }

    private DisplayCutout getCutout(Activity activity) {
        // Below Android P there is no cutout API, so both answers mean no notch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null ? insets.getDisplayCutout() : null;
    }
}
