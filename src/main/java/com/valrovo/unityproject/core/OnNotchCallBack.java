package com.valrovo.unityproject.core;

import com.valrovo.unityproject.args.NotchProperty;

/**
 * 获取刘海属性活动结果回调
 */
public interface OnNotchCallBack {
    /**
     * 初始化成功
     * @param property 刘海属性
     */
    void onNotchReady(NotchProperty property);
}
