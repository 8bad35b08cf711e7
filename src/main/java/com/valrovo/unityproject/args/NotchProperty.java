/*
 * The immutable result of a notch lookup, built by AbstractNotch.obtainNotch and passed to its
 * callback and listener: manufacturer, whether there is a notch, and its height in pixels.
 */
package com.valrovo.unityproject.args;

/**
 * 刘海属性：厂商、是否有刘海、刘海高度(px)
 */
public class NotchProperty {
    /**
     * Taken from DeviceUtils.getManufacturer at the time of the lookup.
     */
    private final String manufacturer;
    private final boolean notch;
    private final int notchHeight;

    public NotchProperty(String manufacturer, boolean notch, int notchHeight) {
        this.manufacturer = manufacturer;
        this.notch = notch;
        this.notchHeight = notchHeight;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * 是否有刘海
     */
    public boolean isNotch() {
        return notch;
    }

    /**
     * 刘海高度，单位px，无刘海时为0
     */
    public int getNotchHeight() {
        return notchHeight;
    }
}
