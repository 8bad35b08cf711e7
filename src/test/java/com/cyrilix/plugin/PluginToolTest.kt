/*
 * A Robolectric test that starts the Unity player activity and then drives PluginTool through the
 * calls Unity makes: init, bundle id and version, reading bundled files under docs, both clipboard
 * directions, the device id and a group-join link. PluginTool takes no arguments, so the activity
 * and its VoyageApplication are set up before the tool is created.
 */
package com.cyrilix.plugin

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.telephony.TelephonyManager
import com.lannorio.unity3dAndroid_lib.VoyageApplication
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginToolTest {
    @Test
    fun startsTheAppAndAnswersUnity() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        assertTrue(activity.application is VoyageApplication)
        val tool = PluginTool()
        assertTrue(tool.Init())
        assertEquals("com.lannorio.unity3dAndroid_lib", tool.GetBundleId())
        assertEquals("1.0.0", tool.GetBundleVersion())
        assertTrue(tool.FileExist("docs/a.txt"))
        assertFalse(tool.FileExist("docs/missing.txt"))
        assertArrayEquals(arrayOf("a.txt", "b.txt"), tool.GetFiles("docs"))
        assertEquals("second asset\n", String(tool.OpenFile("docs/b.txt")))
        // A missing file yields a one-byte array holding 0, not null and not an empty array.
        assertArrayEquals(byteArrayOf(0), tool.OpenFile("docs/missing.txt"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "copied elsewhere"))
        assertEquals("copied elsewhere", tool.getTextFromClipboard())
        tool.copyTextToClipboard("from unity")
        assertEquals("from unity", clipboard.primaryClip!!.getItemAt(0).text)

        // The permission is granted and the shadow TelephonyManager is given an id before
        // GetDeviceId reads it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setDeviceId("860000000000001")
        assertEquals("860000000000001", tool.GetDeviceId())

        assertTrue(tool.joinQQGroup("key42"))
        // The started intent's data ends with the key appended as a URL-encoded k parameter; %26
        // and %3D are the encoded & and =.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("%26k%3Dkey42"))
    }
}
