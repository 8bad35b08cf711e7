/*
 * Lists three window display modes: full screen, translucent status bar, and custom.
 */
package com.valrovo.unityproject.args;

public enum NotchScreenType {
    /**
     * 全屏显示
     */
    FULL_SCREEN,
    /**
     * 全面屏，状态栏半透明显示
     */
    TRANSLUCENT,
    /**
     * 自定义
     */
    CUSTOM
}
