package com.valrovo.unityproject.core;

import android.app.Activity;

/**
 * Notch handling for each manufacturer. Obtaining the notch reports through a callback rather than
 * a return value.
 */
public interface INotch {

    /**
     * 获取刘海属性
     *
     * @param activity
     * @param callBack
     */
    void obtainNotch(Activity activity, OnNotchCallBack callBack);

    /**
     * 设置窗口是否全屏
     *
     * @param activity
     * @param isFullScreen
     */
    void applyNotch(Activity activity, boolean isFullScreen);
}
