/*
 * Shared notch handling for manufacturer classes: subclasses report whether there is a notch and
 * how tall it is. obtainNotch calls getNotchHeight only when hasNotch is true, then sends the
 * NotchProperty to the caller's callback and, if one is set, to the global listener in
 * NotchConfig. applyNotch toggles the full-screen flag and, from Android P, whether content
 * extends into the cutout.
 */
package com.valrovo.unityproject.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.valrovo.unityproject.args.NotchProperty;
import com.valrovo.unityproject.config.NotchConfig;
import com.valrovo.unityproject.utils.DeviceUtils;

/**
 * 刘海基类，子类只回答是否有刘海和刘海高度
 */
public abstract class AbstractNotch implements INotch {

    /**
     * 是否有刘海，取不到时按无刘海
     */
    protected abstract boolean hasNotch(Activity activity);

    /**
     * 刘海高度(px)，取不到时为0
     */
    protected abstract int getNotchHeight(Activity activity);

    @Override
    public void obtainNotch(Activity activity, OnNotchCallBack callBack) {
        boolean notch = hasNotch(activity);
        // 无刘海时高度为0
        int height = notch ? getNotchHeight(activity) : 0;
        NotchProperty property = new NotchProperty(DeviceUtils.getManufacturer(), notch, height);
        // Runs synchronously on the caller's thread, before the global listener receives the same
        // property.
        callBack.onNotchReady(property);
        if (NotchConfig.NotchPropertyListener != null) {
            NotchConfig.NotchPropertyListener.onNotchProperty(property);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void applyNotch(Activity activity, boolean isFullScreen) {
        Window window = activity.getWindow();
        if (isFullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // P及以上：全屏时内容延伸到刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = isFullScreen
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            window.setAttributes(lp);
        }
    }

    /**
     * 状态栏高度(px)，厂商未给出刘海高度时用它代替
     */
    protected int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform defines no status_bar_height dimension.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
