/*
 * One long Robolectric scenario for the online side of JMLogdv against an in-process LogServer.
 * Registration fetches the client config, turns crash capture on and uploads an old crash file and
 * the logs. Manual uploads report back to Unity through standard output. The test also covers a
 * duplicate upload and a wrong key, runs tasks through both the service path and the WorkManager
 * worker, and checks that a request after the server stops gets RETURN_DATA_ERROR. State carries
 * from step to step, so the order of steps matters.
 */
package com.dalvatra.jmlogdv

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dalvatra.jmlogdv.business.JMLogCrashHandler
import com.dalvatra.jmlogdv.callback.ICallback
import com.dalvatra.jmlogdv.enums.BusinessCode
import com.dalvatra.jmlogdv.net.model.ClientConfigRes
import com.dalvatra.jmlogdv.net.model.ResultData
import com.dalvatra.jmlogdv.okhttp.HttpClientManager
import com.dalvatra.jmlogdv.okhttp.ResultResponse
import com.dalvatra.jmlogdv.okhttp.WebUrl
import com.dalvatra.jmlogdv.task.PollTaskService
import com.dalvatra.jmlogdv.task.PollTaskWorker
import com.dalvatra.jmlogdv.utils.DeviceInfoStore
import com.dalvatra.logserver.LogServer
import com.lannorio.unity3dAndroid_lib.LogUnityBridge
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class OnlineLogTest {
    private val secret = "s3cret"
    /**
     * Port 0 for both ports lets the server choose free ones; taskIds 5 and 6 are the tasks whose
     * uploads the poll steps below look for.
     */
    private val server = LogServer(LogServer.Settings().apply {
        port = 0
        remotePort = 0
        this.secret = this@OnlineLogTest.secret
        autoCrashLog = true
        taskIds = mutableListOf(5L, 6L)
    })
    /**
     * Receives System.out, where the SDK writes its messages to Unity and its request lines.
     */
    private val out = ByteArrayOutputStream()

    /**
     * Polls every 20 ms for up to 20 s and idles the main looper each time, so callbacks posted to
     * the main thread can run.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Storage is laid out as app id, then user id, then task id; the test uses "-" for uploads
     * with no user or task.
     */
    private fun stored(uid: String, task: String) = server.storage().resolve("app-1/$uid/$task").toFile().listFiles().orEmpty()

    /**
     * Runs a manual upload for userId and blocks until the callback delivers its code.
     */
    private fun upload(userId: String): Int {
        var result: Int? = null
        JMLogdv.upload(userId, 0, 0, object : UploadCallBack {
            override fun invoke(code: Int, message: String) {
                result = code
            }
        })
        waitFor { result != null }
        return result!!
    }

    private val enabled = object : ICallback {
        // Every enableOnline call here must report SUCCESS, even with the wrong key, which is
        // refused only later at upload.
        override fun onCallback(apiCode: Int, message: String) = assertEquals(BusinessCode.SUCCESS.code, apiCode)
    }

    @Test
    fun uploadsCrashesLogsAndTaskLogs() {
        // The SDK's host comes from this system property, so it is set before the activity starts.
        System.setProperty("logdv.hostUrl", server.baseUrl())
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn = 0
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> handedOn++ }
        try {
            val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
            // Android starts the manifest's providers with the app; Robolectric leaves it to the test.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val root = File(activity.filesDir, "JMLogdvManger").apply { mkdirs() }
            val crash = File(root, "crash-2026_01_01_00_00_00_000").apply { writeText("old crash") }

            // register fetches the config: crash capture on, the crash file and the logs go up
            LogUnityBridge().logSdkRegisterWithAppId("app-1", secret, 1 shl 20, 5, 5)
            // Waits for three effects of registration: the old crash file is gone locally, at
            // least two files have reached storage, and a local log holds the upload record line.
            waitFor { !crash.exists() && stored("-", "-").size >= 2 && root.listFiles()!!.any { it.readText().contains("日志记录上传") } }
            assertTrue(stored("-", "-").any { it.readText() == "old crash" })
            // Registration installed the SDK's crash handler as the process default.
            assertSame(JMLogCrashHandler.instance, Thread.getDefaultUncaughtExceptionHandler())

            // a manual upload reaches the server, is deleted here, and Unity gets the result
            JMLogdv.info("T", "manual")
            LogUnityBridge().logFileUploadLogsBy("user-7", 0, 0)
            // Unity receives the upload result as an OnLogSDKResult JSON line on standard output,
            // with code 0 for success.
            waitFor { out.toString().contains("OnLogSDKResult: {\"code\":0,\"message\":\"\"}") }
            val sent = stored("user-7", "-").single { it.readText().contains("\"msg\":\"manual\"") }
            // Once sent, the file is deleted from the local root.
            assertFalse(File(root, sent.name).exists())

            // the same file again: 20003, accepted and deleted
            sent.copyTo(File(root, sent.name))
            // The restored copy makes the server answer that the upload exists; the SDK still
            // reports 0 and deletes the copy.
            assertEquals(0, upload("user-7"))
            assertTrue(out.toString().contains("upload exists"))
            assertFalse(File(root, sent.name).exists())

            // a wrong key: refused, and the log stays
            JMLogdv.enableOnline("app-1", "wrong", enabled)
            JMLogdv.info("T", "refused")
            assertEquals(0, upload("user-8"))
            assertTrue(root.listFiles()!!.any { it.readText().contains("refused") })
            assertTrue(stored("user-8", "-").isEmpty())

            // tasks: the alarm's service path, then WorkManager's worker, each once
            DeviceInfoStore.getInstance().processName = activity.packageName
            JMLogdv.enableOnline("app-1", secret, enabled)
            JMLogdv.enableOnline("app-1", secret, enabled)
            // Two enableOnline calls leave a single worker tagged PollTaskWorker, so scheduling is
            // not duplicated.
            assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag("PollTaskWorker").get().size)
            // the wrong key's config and these two each install the crash handler again
            waitFor { root.listFiles()!!.sumOf { Regex("crash capture enabled").findAll(it.readText()).count() } >= 3 }
            val service = Robolectric.buildService(PollTaskService::class.java).create().get()
            // onHandleWork is not public, so it is called by reflection with an empty intent; it
            // should upload the refused log under task 5.
            PollTaskService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, Intent())
            waitFor { stored("-", "5").any { it.readText().contains("refused") } }
            JMLogdv.info("T", "task 6")
            val executor = Executors.newSingleThreadExecutor()
            // The worker is built by hand with a single-thread executor and progress callbacks
            // that fail if called. doWork is called directly, so task 6 must already be stored
            // when it returns.
            PollTaskWorker(activity, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
                0, 0, executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })).doWork()
            assertTrue(stored("-", "6").any { it.readText().contains("task 6") })
            // Every logged request for task 5 or task 6 must end with uploadType=1.
            assertTrue(out.toString().lines().filter { it.contains(Regex("/-/[56]/")) }.all { it.endsWith("uploadType=1") })

            // one crash after installing again: one crash- file, the first handler gets it once
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
            assertEquals(1, handedOn)
            assertEquals(1, root.listFiles()!!.count { it.name.startsWith("crash-") })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            System.setOut(stdout)
            // The server stops here, so the final request finds nothing listening.
            server.stop()
        }

        // the server down: the response gets RETURN_DATA_ERROR
        var failed: Int? = null
        // A direct CLIENT_CONFIG request with no body must come back through onResponse with
        // RETURN_DATA_ERROR.
        HttpClientManager.instance.rxJava2Api.request(WebUrl.CLIENT_CONFIG, null, object : ResultResponse<ClientConfigRes>() {
            override fun onResponse(code: Int, message: String, data: ResultData<ClientConfigRes>?) {
                failed = code
            }
        })
        waitFor { failed != null }
        assertEquals(BusinessCode.RETURN_DATA_ERROR.code, failed)
    }
}
