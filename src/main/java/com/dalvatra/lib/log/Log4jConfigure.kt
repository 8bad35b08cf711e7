/*
 * A fluent builder with two flags, both on by default, that tell ILogger.init whether to add the
 * Logcat and file appenders.
 */
package com.dalvatra.lib.log

/**
 * log4j 配置
 */
class Log4jConfigure {
    class Builder private constructor() {
        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }

        var logCat = true
            private set
        var fileAppender = true
            private set

        fun useLogCat(use: Boolean): Builder {
            logCat = use
            return this
        }

        fun useFileAppender(use: Boolean): Builder {
            fileAppender = use
            return this
        }
    }
}
