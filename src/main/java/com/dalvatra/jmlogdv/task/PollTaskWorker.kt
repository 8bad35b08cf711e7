/*
 * WorkManager counterpart of PollTaskService. enqueue2 registers one unique periodic request, and
 * each doWork run fetches a log task id and, for a non-null id other than 0, starts a POST_BACK
 * upload. A volatile running flag is cleared from the request or upload callback. doWork blocks in
 * a sleep loop until then, so a run finishes only after its poll does.
 */
package com.dalvatra.jmlogdv.task

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dalvatra.jmlogdv.JMLogdv
import com.dalvatra.jmlogdv.JMLogdvManger
import com.dalvatra.jmlogdv.LogdvConstants
import com.dalvatra.jmlogdv.UploadCallBack
import com.dalvatra.jmlogdv.business.LogUpload

import java.util.concurrent.TimeUnit

class PollTaskWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        private const val WORK_TAG = "PollTaskWorker"

        /**
         * Every 10 minutes, only on a connected network, first run after 10 seconds. Unique work
         * under WORK_TAG, so a request already there is kept and no second one is added.
         */
        fun enqueue2(context: Context) {
            // The period is the receiver's POLL_INTERVAL_MS, 600000 ms, so both scheduling paths
            // share one interval.
            val workRequest = PeriodicWorkRequest.Builder(PollTaskWorker::class.java, PollTaskBroadcastReceiver.POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
                    .addTag(WORK_TAG)
                    .setInputData(Data.EMPTY)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }
    }

    @Volatile
    private var running = false

    override fun doWork(): Result {
        // Set before the request is sent, so a callback that clears it can never be overwritten
        // afterwards.
        running = true
        LogTaskRepository.requestTask {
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
        // Checks every 100 ms and holds the worker's background thread until a callback clears the
        // flag.
        while (running) {
            Thread.sleep(100)
        }
        JMLogdv.info(LogdvConstants.LOG_TAG, "开启后台任务 doWork Result.success")
        // Success is returned whatever code or message the upload reported.
        return Result.success()
    }

}
