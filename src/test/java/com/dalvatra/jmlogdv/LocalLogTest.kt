/*
 * Robolectric tests of the local side of the JMLogdv logging SDK. They cover init codes reported
 * through ICallback, JSON-line log files with size-based rollover and cleanup, console output
 * under the debug switch, a socket appender for remote streaming, crash capture chained to the
 * previous handler, and how the device id is chosen and kept. Each test builds a fresh Unity
 * activity and resets the DeviceInfoStore status so that init runs again. Logs land under the
 * store's rootPath.
 */
package com.dalvatra.jmlogdv

import android.app.Application
import android.provider.Settings
import com.dalvatra.jmlogdv.business.JMLogCrashHandler
import com.dalvatra.jmlogdv.callback.ICallback
import com.dalvatra.jmlogdv.enums.BusinessCode
import com.dalvatra.jmlogdv.enums.SDKStatus
import com.dalvatra.jmlogdv.utils.DeviceIdHelper
import com.dalvatra.jmlogdv.utils.DeviceInfoStore
import com.lannorio.unity3dAndroid_lib.LogUnityBridge
import com.unity3d.player.UnityPlayerActivity
import org.apache.log4j.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LocalLogTest {
    private lateinit var app: Application
    /**
     * Collects every apiCode passed to the callback, in order, so a test can compare the sequence
     * of init results.
     */
    private val codes = mutableListOf<Int>()
    private val callback = object : ICallback {
        override fun onCallback(apiCode: Int, message: String) {
            codes.add(apiCode)
        }
    }

    @Before
    fun start() {
        app = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get().application
        // ANDROID_ID gets a fixed value, so the last fallback in the device id test reads a known
        // setting.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2b9c0e7d41a8b3")
        // Each test starts from a new app, with the SDK not yet initialised.
        DeviceInfoStore.getInstance().status = SDKStatus.UNINITIALIZED
    }

    /**
     * Log files are named by a timestamp pattern of digit groups joined by underscores, so the
     * filter skips other entries in the same directory, such as crash- files.
     */
    private fun logFiles() = File(DeviceInfoStore.getInstance().rootPath).listFiles()!!
        .filter { it.name.matches(Regex("\\d{4}(_\\d{2}){5}_\\d{3}")) }

    @Test
    fun writesJsonRecordsRollsOverAndCleans() {
        // 8000 matches the per-file byte cap that is asserted after the rollover below.
        JMLogdv.init(app, 8000, 3, 5, callback)
        // A second init in the same process reports INIT_DUPLICATE instead of starting again.
        JMLogdv.init(app, callback)
        assertEquals(listOf(BusinessCode.SUCCESS.code, BusinessCode.INIT_DUPLICATE.code), codes)

        val bridge = LogUnityBridge()
        bridge.logInfo("T", "info line")
        bridge.logWarning("T", "warning line")
        bridge.logError("T", "error line")
        JMLogdv.printThrowable("T", IllegalStateException("thrown"))
        // Each line of the single log file is one JSON record with msg, level, tag and is_main
        // fields.
        val records = logFiles().single().readLines().map { JSONObject(it) }
        assertEquals(listOf("info line", "warning line", "error line"), records.take(3).map { it.getString("msg") })
        assertTrue(records[3].getString("msg").contains("java.lang.IllegalStateException: thrown\n\tat "))
        // Info maps to 4, warning to 5 and error to 6, and printThrowable is recorded at 6 with
        // the stack trace text as msg.
        assertEquals(listOf(4, 5, 6, 6), records.map { it.getInt("level") })
        assertEquals("T", records[0].getString("tag"))
        assertTrue(records[0].getBoolean("is_main"))

        // 200 more lines overflow the 8000-byte cap and force rollover; the test accepts 2 or 3
        // files and checks that none exceeds the cap.
        repeat(200) { JMLogdv.info("T", "line $it") }
        val files = logFiles()
        assertTrue(files.size in 2..3)
        files.forEach { assertTrue(it.length() <= 8000) }

        // clean, called through the Unity bridge, must remove every timestamped log file.
        bridge.clean()
        assertEquals(emptyList<File>(), logFiles())
    }

    @Test
    fun debugSwitchesConsoleOutput() {
        JMLogdv.init(app, callback)
        JMLogdv.setDebug(true)
        JMLogdv.info("CONSOLE", "shown")
        JMLogdv.setDebug(false)
        JMLogdv.info("CONSOLE", "hidden")
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("CONSOLE").map { it.msg })
    }

    @Test
    fun remoteChannelStreamsLinesUntilDetached() {
        JMLogdv.init(app, callback)
        // Port 0 lets the OS pick a free port, and attachRemote connects out to it. The loop waits
        // for the log4j root logger to hold the socket appender, so the warning is not logged
        // before the appender exists.
        ServerSocket(0).use { server ->
            JMLogdv.attachRemote("127.0.0.1", server.localPort)
            server.accept().use { socket ->
                socket.soTimeout = 10_000
                val reader = socket.getInputStream().bufferedReader()
                while (Logger.getRootLogger().getAppender("logdvSocketAppender") == null) {
                    Thread.sleep(10)
                }
                JMLogdv.warning("REMOTE", "hello")
                // Remote lines take the form of level, tag, a colon and then the message.
                assertEquals("WARN REMOTE: hello", reader.readLine())
                JMLogdv.detachRemote()
                // After detachRemote the connection closes and readLine returns null; the 10 s
                // socket timeout turns a hang into a failure.
                assertNull(reader.readLine())
            }
        }
    }

    @Test
    fun crashIsWrittenAndHandedOn() {
        JMLogdv.init(app, callback)
        var handedOn: Throwable? = null
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A recording handler becomes the default before install, so the crash must be passed on
        // to it after the SDK handles it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            JMLogCrashHandler.instance.install(app)
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handedOn)
        } finally {
            // The default handler is process-wide, so the original is restored even when an
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // Exactly one crash- file must exist in the log root, and it must hold the exception's
        // text.
        val crashFile = File(DeviceInfoStore.getInstance().rootPath).listFiles()!!.single { it.name.startsWith("crash-") }
        assertTrue(crashFile.readText().contains("java.lang.IllegalStateException: boom"))
    }

    @Test
    fun deviceIdIsStableAndTakesImeiThenOaid() {
        JMLogdv.init(app, callback)
        val id = JMLogdv.getDeviceId()
        assertEquals(id, LogUnityBridge().deviceId)
        // The store is made anew, as when the app is started again: the id is read back.
        DeviceInfoStore::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        assertEquals(id, JMLogdv.getDeviceId())

        // With a usable IMEI, the id is the lowercase hex MD5 of that IMEI.
        DeviceIdHelper.initDeviceUuid("123456789012345", "oaid-1")
        assertEquals("123456789012345".md5(), JMLogdv.getDeviceId())
        DeviceIdHelper.initDeviceUuid("000000000000000", "oaid-1")
        val oaidId = JMLogdv.getDeviceId()
        // With no IMEI the OAID decides the id. It must equal the id from the previous call and
        // must differ from a plain MD5 of the OAID.
        DeviceIdHelper.initDeviceUuid(null, "oaid-1")
        assertEquals(oaidId, JMLogdv.getDeviceId())
        assertNotEquals("oaid-1".md5(), oaidId)
        // With neither input, the id falls back to getAndroidIdUuid.
        DeviceIdHelper.initDeviceUuid(null, null)
        assertEquals(DeviceIdHelper.getAndroidIdUuid(), JMLogdv.getDeviceId())
    }

    /**
     * Each digest byte becomes two lowercase hex digits, the format the SDK ids are compared
     * against.
     */
    private fun String.md5() = java.security.MessageDigest.getInstance("MD5").digest(toByteArray())
        .joinToString("") { "%02x".format(it) }
}
