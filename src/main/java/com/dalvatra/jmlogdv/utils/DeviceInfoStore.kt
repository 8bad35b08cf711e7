/*
 * Holds SDK-wide device and process state in one lazily created instance. The ID fields are backed
 * by a preferences file: each loads its stored value when the instance is built and writes back on
 * every assignment. Status, paths, process info, token and channel live only in memory.
 */
package com.dalvatra.jmlogdv.utils

import com.blankj.utilcode.util.SPUtils
import com.dalvatra.jmlogdv.LogdvConstants
import com.dalvatra.jmlogdv.enums.SDKStatus
import kotlin.properties.Delegates

class DeviceInfoStore private constructor() {
    var status: SDKStatus = SDKStatus.UNINITIALIZED
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var rootPath: String
    var processName: String = ""

    /**
     * Must stay declared above the delegated properties, since initializers run in order and their
     * starting values are read from it.
     */
    val globalSP = SPUtils.getInstance(LogdvConstants.ConfigKeys.CONFIG_KEY)

    var processId: Int = 0
    /**
     * The observer runs after every assignment, even with an unchanged value, so each set writes
     * to preferences.
     */
    var uuid: String by Delegates.observable(globalSP.getString(LogdvConstants.ConfigKeys.DEVICE_ID_KEY, "")) { _, _, value ->
        globalSP.put(LogdvConstants.ConfigKeys.DEVICE_ID_KEY, value)
    }
    @Suppress("MemberVisibilityCanBePrivate")
    var imei: String by Delegates.observable(globalSP.getString(LogdvConstants.ConfigKeys.IMEI_KEY, "")) { _, _, value ->
        globalSP.put(LogdvConstants.ConfigKeys.IMEI_KEY, value)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    var imeiMd5: String by Delegates.observable(globalSP.getString(LogdvConstants.ConfigKeys.IMEI_MD5_KEY, "")) { _, _, value ->
        globalSP.put(LogdvConstants.ConfigKeys.IMEI_MD5_KEY, value)
    }
    @Suppress("MemberVisibilityCanBePrivate")
    var oaid: String by Delegates.observable(globalSP.getString(LogdvConstants.ConfigKeys.OAID_KEY, "")) { _, _, value ->
        globalSP.put(LogdvConstants.ConfigKeys.OAID_KEY, value)
    }
    @Suppress("MemberVisibilityCanBePrivate")
    var oaidMd5: String by Delegates.observable(globalSP.getString(LogdvConstants.ConfigKeys.OAID_MD5_KEY, "")) { _, _, value ->
        globalSP.put(LogdvConstants.ConfigKeys.OAID_MD5_KEY, value)
    }
    var token: String? = null
    var channel: String? = null

    companion object {
        private var store: DeviceInfoStore? = null

        /**
         * Synchronized so that concurrent first calls still create only one instance.
         */
        @Synchronized
        fun getInstance(): DeviceInfoStore {
            if (store == null) {
                store = DeviceInfoStore()
            }
            return store!!
        }
    }
}
