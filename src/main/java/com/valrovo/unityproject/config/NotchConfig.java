/*
 * Holds process-wide static settings that notch adaptation code reads and assigns.
 */
package com.valrovo.unityproject.config;

public class NotchConfig {
    //R文件包路径，需在适配的地方注入
    public static String R_PackagePath;


    /**
     * 刘海屏适配进行回调
     */
    public static OnNotchPropertyListener NotchPropertyListener;
}
