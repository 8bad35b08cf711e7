package com.dalvatra.jmlogdv.utils

import com.blankj.utilcode.util.SPUtils
import com.dalvatra.jmlogdv.enums.SDKStatus
import kotlin.properties.Delegates

/**
 * Process-wide singleton obtained through getInstance.
 */
class DeviceInfoStore private constructor() {
    var status: SDKStatus = SDKStatus.UNINITIALIZED
    /**
     * lateinit, so reading it before assignment throws.
     */
    lateinit var rootPath: String
    var processName: String = ""

    val globalSP = SPUtils.getInstance("jmlogdvConfig")

    var processId: Int = 0
    /**
     * The initial value is read once from "jmlogdvConfig" when the store is built, with an empty
     * default. Every assignment writes back to it.
     */
    var uuid: String by Delegates.observable(globalSP.getString("deviceId", "")) { _, _, value ->
        globalSP.put("deviceId", value)
    }
    @Suppress("MemberVisibilityCanBePrivate")
    var imei: String by Delegates.observable(globalSP.getString("imei", "")) { _, _, value ->
        globalSP.put("imei", value)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    var imeiMd5: String by Delegates.observable(globalSP.getString("imeiMD5", "")) { _, _, value ->
        globalSP.put("imeiMD5", value)
    }
    @Suppress("MemberVisibilityCanBePrivate")
    var oaid: String by Delegates.observable(globalSP.getString("oaid", "")) { _, _, value ->
        globalSP.put("oaid", value)
    }
    @Suppress("MemberVisibilityCanBePrivate")
    var oaidMd5: String by Delegates.observable(globalSP.getString("oaidMD5", "")) { _, _, value ->
        globalSP.put("oaidMD5", value)
    }
    var token: String? = null
    var channel: String? = null

    companion object {
        private var store: DeviceInfoStore? = null

        /**
         * Synchronized so that concurrent first calls create only one store.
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
