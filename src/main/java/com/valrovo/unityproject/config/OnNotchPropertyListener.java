/*
 * Callback type that receives a NotchProperty; NotchConfig stores one instance statically.
 */
package com.valrovo.unityproject.config;

import com.valrovo.unityproject.args.NotchProperty;

public interface OnNotchPropertyListener {
    void onNotchProperty(NotchProperty property);
}
