/*
 * A log4j appender that turns each LoggingEvent into an Android priority, a tag and a message,
 * then hands them to JMLogdvManger.writeFile. The tag is the logger's category rendered by the %c
 * pattern. The message is the event's message text, followed by a newline and the stack trace when
 * a throwable is attached. Events whose level is not one of the six standard levels fall to the
 * empty else branch and are dropped.
 */
package com.dalvatra.jmlogdv.appender

import android.util.Log

import com.dalvatra.jmlogdv.JMLogdvManger

import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Layout
import org.apache.log4j.Level
import org.apache.log4j.PatternLayout
import org.apache.log4j.spi.LoggingEvent

/**
 * @Description 文件记录Appender
 */
class Log4jLogdvAppender : AppenderSkeleton() {
    private val tagLayout: Layout = PatternLayout("%c")

    /**
     * Empty because the appender opens nothing of its own; writing is done by the manager.
     */
    override fun close() {

    }

    /**
     * append formats the tag itself and never reads this appender's layout, so log4j is told none
     * is needed.
     */
    override fun requiresLayout(): Boolean {
        return false
    }

    /**
     * TRACE maps to VERBOSE; DEBUG, INFO, WARN and ERROR map to the Android priorities of the same
     * name; FATAL maps to ASSERT, since Android has no fatal priority.
     */
    override fun append(event: LoggingEvent?) {
        if (event == null) {
            return
        }
        var msg: String = if (event.throwableInformation != null) {
            // For example, message "save failed" with an attached IOException becomes "save
            // failed\n" followed by the full stack trace text.
            event.message.toString() + "\n" + Log.getStackTraceString(event.throwableInformation.throwable)
        } else {
            event.message.toString()
        }
        //区分日志级别
        when (event.level.toInt()) {
            //Trace日志
            Level.TRACE_INT -> JMLogdvManger.getInstance().writeFile(
                Log.VERBOSE,
                tagLayout.format(event),
                msg
            )
            //Debug日志
            Level.DEBUG_INT -> JMLogdvManger.getInstance().writeFile(
                Log.DEBUG,
                tagLayout.format(event),
                msg
            )
            //Info日志
            Level.INFO_INT -> JMLogdvManger.getInstance().writeFile(
                Log.INFO,
                tagLayout.format(event),
                msg
            )
            //Warn日志
            Level.WARN_INT -> JMLogdvManger.getInstance().writeFile(
                Log.WARN,
                tagLayout.format(event),
                msg
            )
            //Error日志
            Level.ERROR_INT -> JMLogdvManger.getInstance().writeFile(
                Log.ERROR,
                tagLayout.format(event),
                msg
            )
            //Fatal日志
            Level.FATAL_INT -> JMLogdvManger.getInstance().writeFile(
                Log.ASSERT,
                tagLayout.format(event),
                msg
            )
            else -> {

            }
        }
    }

}
