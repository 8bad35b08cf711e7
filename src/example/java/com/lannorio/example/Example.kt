package com.lannorio.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.cyrilix.plugin.PluginTool
import com.lannorio.unity3dAndroid_lib.LogUnityBridge
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: Android starts the app from its manifest, then the game's scripts call the library
 * through Unity. Run against the log server stand-in with `mvn test -Pexample` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        val tool = PluginTool()
        println("Init: ${tool.Init()}")
        println("GetBundleId: ${tool.GetBundleId()}")
        println("GetBundleVersion: ${tool.GetBundleVersion()}")

        val bridge = LogUnityBridge()
        bridge.setDebugEnable(true)
        bridge.logSdkRegisterWithAppId(System.getProperty("example.appId"), System.getProperty("example.secretKey"), 5 shl 20, 5, 5)
        bridge.logInfo("Example", "hello from the example")
        bridge.logFileUploadLogsBy("example-user", 0, 0)
        bridge.checkDns("localhost", 64, 2000, "example-dns", "example-user")

        // Answers reach Unity from other threads; give them a few seconds.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}
