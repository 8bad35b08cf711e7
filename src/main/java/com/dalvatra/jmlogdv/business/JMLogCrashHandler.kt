/*
 * Installs a process-wide uncaught-exception handler that records crashes and then passes them on.
 * install saves the previous default handler and registers the singleton. On a crash, handleCrash
 * logs a header with the thread name, process name and pid together with the throwable. It then
 * writes the header and stack trace through JMLogdvManger.writeCrashContent and returns false, so
 * the saved handler still runs.
 */
package com.dalvatra.jmlogdv.business

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.ProcessUtils
import com.dalvatra.jmlogdv.JMLogdvManger
import com.dalvatra.lib.log.ILogger
import java.lang.ref.WeakReference

class JMLogCrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    companion object {
        /**
         * Synchronized lazy initialisation yields one shared handler, which is what the identity
         * check in install compares against.
         */
        val instance: JMLogCrashHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { JMLogCrashHandler() }
    }

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Held weakly so the singleton does not keep the context reachable.
     */
    private var contextRef: WeakReference<Context>? = null
    private val tag = "JMLogCrashHandler"

    private fun handleCrash(thread: Thread, e: Throwable): Boolean {

        val headBuilder = StringBuilder()
        headBuilder.append("Thread Name: ${thread.name}\n")
            .append("Process Name: ${ProcessUtils.getCurrentProcessName()}\n")
            .append("Process Id: ${android.os.Process.myPid()}")
        val headMsg = headBuilder.toString()

        ILogger.getLogger(tag).error(headMsg, e)

        val stringBuilder = StringBuilder()
        stringBuilder.append(headMsg)
            .append("\nException StackTrace:")
            .append("\n")
            .append(Log.getStackTraceString(e))
        JMLogdvManger.getInstance().writeCrashContent(stringBuilder.toString())
        // Returning false makes uncaughtException forward the crash to the saved handler.
        return false
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {

        val handleCrash = handleCrash(thread, ex)
        if (!handleCrash) {
            defaultHandler?.uncaughtException(thread, ex)
        }
    }

    fun install(context: Context) {
        contextRef = WeakReference(context)

        // Previous handler must be saved before replacing it, or the crash could not be passed on;
        // installing again keeps the one saved first, never this handler itself.
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) defaultHandler = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

}
