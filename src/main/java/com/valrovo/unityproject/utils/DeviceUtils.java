/*
 * Static helpers that compare Build.MANUFACTURER case-insensitively against fixed vendor names;
 * the private constructor keeps the class from being instantiated.
 */
package com.valrovo.unityproject.utils;

import android.os.Build;

/**
 * 设备厂商判断
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * 手机厂商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static boolean isMeizu() {
        // equalsIgnoreCase is called on the literal, so a null manufacturer gives false rather
        // than an exception.
        return "meizu".equalsIgnoreCase(getManufacturer());
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(getManufacturer());
    }
}
