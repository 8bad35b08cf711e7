/*
 * Starts periodic polling for log tasks. schedule uses WorkManager when its classes are on the
 * classpath. Otherwise it sets a repeating alarm that fires this receiver, and each broadcast
 * enqueues PollTaskService to do one poll.
 */
package com.dalvatra.jmlogdv.task

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * @Description 取日志任务广播接收
 */
class PollTaskBroadcastReceiver : BroadcastReceiver() {
    companion object {
        fun schedule(context: Context) {
            var isSupportWorkManager = false
            // Probing for androidx.work.Worker by reflection picks the path; the empty catch
            // leaves the flag false when the class is absent.
            try {
                Class.forName("androidx.work.Worker")
                isSupportWorkManager = true
            } catch (t: Exception) {
            }
            if (isSupportWorkManager) {
                PollTaskWorker.enqueue2(context)
            } else {
                val intent = Intent(context, PollTaskBroadcastReceiver::class.java)
                intent.action = PollTaskBroadcastReceiver::class.java.name
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                // Request code 1 with FLAG_UPDATE_CURRENT matches the same pending intent each
                // time, so a repeated call replaces the alarm rather than adding one.
                // FLAG_IMMUTABLE is added from API 23.
                val pendingIntent = PendingIntent.getBroadcast(context, 1, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                })
                // RTC does not wake the device. The first fire is now and the next come every
                // POLL_INTERVAL_MS; a null AlarmManager skips scheduling.
                am?.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL_MS, pendingIntent)
            }
        }

        /**
         * 10 * 60 * 1000 = 600000 ms, which PollTaskWorker also uses as its period.
         */
        const val POLL_INTERVAL_MS = 10 * 60 * 1000L // 间隔10分钟工作
    }

    override fun onReceive(context: Context, intent: Intent) {
        PollTaskService.start(context)
    }
}
