/*
 * Configures log4j's root logger for the app. init adds a Logcat appender and a file appender
 * writing to files/log/app.log, as the builder asks. Later calls add or remove appenders by name,
 * and loggers from getLogger use whatever the root holds at the moment they log.
 */
package com.dalvatra.lib.log

import com.blankj.utilcode.util.Utils
import de.mindpipe.android.logging.log4j.LogCatAppender
import org.apache.log4j.Appender
import org.apache.log4j.FileAppender
import org.apache.log4j.LogManager
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import java.io.File

/**
 * 基于 log4j 的日志库. Appenders sit on the root logger, so every getLogger(tag) reaches them.
 */
object ILogger {
    private const val LOGCAT_APPENDER = "logcat"
    private const val FILE_APPENDER = "file"

    private var configured = false

    @JvmStatic
    fun isConfigured() = configured

    @JvmStatic
    fun init(builder: Log4jConfigure.Builder) {
        if (builder.logCat) {
            enableLogcat()
        }
        if (builder.fileAppender) {
            // 写入 files/log/app.log
            val path = File(Utils.getApp().filesDir, "log/app.log").path
            customAppender(FILE_APPENDER, FileAppender(PatternLayout("%d %-5p %c: %m%n"), path))
        }
        // Set even when both appenders are off, so it records only that init ran.
        configured = true
    }

    @JvmStatic
    fun getLogger(tag: String): Logger = Logger.getLogger(tag)

    @JvmStatic
    fun enableLogcat() {
        // The name is checked first, so repeated calls don't add a second Logcat appender that
        // would double every line.
        if (root().getAppender(LOGCAT_APPENDER) == null) {
            customAppender(LOGCAT_APPENDER, LogCatAppender(PatternLayout("%m")))
        }
    }

    @JvmStatic
    fun disableLogcat() = removeAppender(LOGCAT_APPENDER)

    @JvmStatic
    fun disableLogFile() = removeAppender(FILE_APPENDER)

    @JvmStatic
    fun customAppender(name: String, appender: Appender) {
        appender.name = name
        root().addAppender(appender)
    }

    @JvmStatic
    fun removeAppender(name: String) {
        val root = root()
        // Closing the appender before removing it lets it release its file or stream.
        root.getAppender(name)?.close()
        root.removeAppender(name)
    }

    private fun root() = LogManager.getRootLogger()
}
