/*
 * Names the HTTP header keys the SDK sends; all of them share the logdv- prefix, which lets the
 * interceptor tell its own headers from the others.
 */
package com.dalvatra.jmlogdv.net

/**
 * 日志请求头名称
 */
object LogHeaders {
    const val ANDROID_ID = "logdv-androidId"
    const val APP_ID = "logdv-appId"
    const val APP_VERSION = "logdv-appVersion"
    const val DEVICE_ID = "logdv-deviceId"
    const val IMEI = "logdv-imei"
    const val MODEL = "logdv-model"
    const val OAID = "logdv-oaid"
    const val PHONE_TYPE = "logdv-phoneType"
    const val RESOLUTION = "logdv-resolution"
    const val SYS_VERSION = "logdv-sysVersion"
    const val VERSION = "logdv-version"
    //上传类型
    const val UPLOAD_TYPE="logdv-uploadType"
    //用户唯一Id
    const val UID="logdv-uid"

    //日志日期
    const val LOG_DATE="logdv-logDate"
    //日志截止日期
    const val LOG_END_DATE="logdv-logEndDate"
    //日志任务Id
    const val LOG_TASK_ID="logdv-logTaskId"

    /**
     * These four are set on each request by HeaderInterceptor; the sign covers every non-empty
     * header, including these three.
     */
    const val TIMESTAMP="logdv-timestamp"
    const val NONCE="logdv-nonce"
    const val NET_TYPE="logdv-netType"
    const val SIGN="logdv-sign"

    /**
     * HeaderInterceptor matches this prefix to pick out caller-supplied headers so they are
     * included in signing.
     */
    const val HEADER_PREFIX = "logdv-"
}
