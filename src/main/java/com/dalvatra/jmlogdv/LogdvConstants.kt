/*
 * Shared constants: the log tag, the names of the file and socket appenders, default limits for
 * file size (1024 * 1024 * 5 = 5,242,880), file count (5) and expiry (5 days), a crash-file
 * prefix, and the SharedPreferences key names grouped in ConfigKeys.
 */
package com.dalvatra.jmlogdv

/**
 * @Description Log常规定义
 */
object LogdvConstants {
    /**
     * LogTag
     */
    const val LOG_TAG = "JM_LOGDV"

    /**
     * 文件日志Appender名称
     */
    const val FILE_APPENDER_NAME = "logdvFileAppender"

    /**
     * Socket在线日志Appender名称
     */
    const val SOCKET_APPENDER_NAME = "logdvSocketAppender"

    /**
     * 默认文件最大5M
     */
    const val DEFAULT_MAX_FILE_SIZE = 1024 * 1024 * 5

    /**
     * 默认文件最多5份
     */
    const val DEFAULT_COUNT_MAX = 5

    /**
     * 默认文件过期天数
     */
    const val DEFAULT_EXPIRY_DAY = 5
    const val CRASH_FILE_PREFIX = "crash-"
    /**
     * Matches the manager class's simple name, including its spelling.
     */
    const val MANAGER_CLASS_NAME = "JMLogdvManger"

    /**
     * SharedPreferences相关
     */
    object ConfigKeys {
        const val CONFIG_KEY = "jmlogdvConfig"
        const val UNIQUE_ID_KEY = "uniqueId"
        const val DEVICE_ID_KEY = "deviceId"
        const val OAID_KEY = "oaid"
        const val OAID_MD5_KEY = "oaidMD5"
        const val IMEI_KEY = "imei"
        const val IMEI_MD5_KEY = "imeiMD5"
    }


}
