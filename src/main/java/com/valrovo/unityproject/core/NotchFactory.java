/*
 * Picks and caches one notch handler, chosen by the device manufacturer. getInstance creates the
 * singleton lazily, and getNotch lowercases the manufacturer string and compares it against five
 * fixed names. If none match, it tries two vendor checks from DeviceUtils, then a default handler.
 * The choice is kept in an instance field, so later calls return the same object without checking
 * the device again.
 */
package com.valrovo.unityproject.core;

import android.text.TextUtils;

import com.valrovo.unityproject.manufacturer.GooglePNotch;
import com.valrovo.unityproject.manufacturer.HuaweiNotch;
import com.valrovo.unityproject.manufacturer.MeizuNotch;
import com.valrovo.unityproject.manufacturer.OppoNotch;
import com.valrovo.unityproject.manufacturer.SamsungNotch;
import com.valrovo.unityproject.manufacturer.SmartisanNotch;
import com.valrovo.unityproject.manufacturer.VivoNotch;
import com.valrovo.unityproject.manufacturer.XiaomiNotch;
import com.valrovo.unityproject.utils.DeviceUtils;

/**
 * 创建刘海实例工厂
 */
public class NotchFactory {
    /**
     * Package-private; null until the first getNotch call fills it.
     */
    AbstractNotch notch;//不同手机刘海实例
    private static NotchFactory instance;

    private NotchFactory() {
    }

    public static NotchFactory getInstance() {
        if (instance == null) {
            synchronized (NotchFactory.class) {
                instance = new NotchFactory();
            }
        }
        return instance;
    }

    /**
     * 获取刘海屏实例
     *
     * @return AbstractNotch
     */
    public AbstractNotch getNotch() {
        if (notch != null) return notch;
        // Lowercasing makes the match ignore letter case, so a reported value in any case still
        // equals the lowercase literal.
        String manufacturer = DeviceUtils.getManufacturer().toLowerCase();
        if (TextUtils.equals(manufacturer, "huawei")) {
            notch = new HuaweiNotch();
        } else if (TextUtils.equals(manufacturer, "xiaomi")) {
            notch = new XiaomiNotch();
        } else if (TextUtils.equals(manufacturer, "oppo")) {
            notch = new OppoNotch();
        } else if (TextUtils.equals(manufacturer, "vivo")) {
            notch = new VivoNotch();
        } else if (TextUtils.equals(manufacturer, "smartisan")) {
            notch = new SmartisanNotch();
        } else if (DeviceUtils.isMeizu()) {
            notch = new MeizuNotch();
        } else if (DeviceUtils.isSamsung()) {
            notch = new SamsungNotch();
        } else {
            // Any device not matched above gets this default handler.
            notch = new GooglePNotch();
        }
        return notch;
    }
}
