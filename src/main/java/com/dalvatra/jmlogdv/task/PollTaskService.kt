/*
 * Runs one log-task poll in the background through JobIntentService. start enqueues work under job
 * id 1. onHandleWork fetches a task id and, when it is non-null and not 0, starts a POST_BACK
 * upload for it. A volatile running flag, cleared from callbacks on other threads, keeps the work
 * thread blocked until the request or upload reports back, or until destroy or low memory clears
 * it.
 */
package com.dalvatra.jmlogdv.task

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.dalvatra.jmlogdv.JMLogdvManger
import com.dalvatra.jmlogdv.UploadCallBack
import com.dalvatra.jmlogdv.business.LogUpload
import com.dalvatra.jmlogdv.net.LogJobIntentService

class PollTaskService : LogJobIntentService() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Enqueue errors are printed and swallowed, so start never throws to its caller.
            try {
                JobIntentService.enqueueWork(context, PollTaskService::class.java, 1, Intent())
            } catch (error: Throwable) {
                error.printStackTrace()
            }
        }
    }

    @Volatile
    private var running = false

    private fun runTask() {
        // A call made while a poll is in flight returns at once.
        if (running) {
            return
        }
        try {
            running = true
            LogTaskRepository.requestTask {
                // Id 0 is handled the same as no task.
                if (it == null || it.toString().equals("0")) {
                    running = false
                } else {
                    JMLogdvManger.getInstance().uploadInternal(taskId = it.toString(), uploadType = LogUpload.LogUploadType.POST_BACK, callBack = object : UploadCallBack {
                        override fun invoke(code: Int, message: String) {
                            running = false
                        }
                    })
                }
            }
            // Checks every 100 ms, which holds the job open while the asynchronous callbacks
            // finish.
            while (running) {
                Thread.sleep(100)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            running = false
        }
    }

    /**
     * Clearing the flag lets the wait loop in runTask end.
     */
    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onHandleWork(intent: Intent) {
        runTask()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        running = false
    }

}
