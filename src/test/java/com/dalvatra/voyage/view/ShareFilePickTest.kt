/*
 * Robolectric tests for ShareFilePick. It opens a transparent host activity over the Unity
 * activity, the host starts the given picker intent for a result, and the result comes back
 * through ICallback as a code and a Uri. The tests cover a chosen file and a cancelled pick.
 */
package com.dalvatra.voyage.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.util.view.ITransparentActivity
import com.dalvatra.voyage.enums.BusinessCode
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareFilePickTest {
    /**
     * Each callback is stored as a code and Uri pair, in order, and each test expects exactly one
     * entry.
     */
    private val got = mutableListOf<Pair<Int, Uri?>>()

    // Picks over the top activity and answers the picker with resultCode/data; returns the host.
    private fun pick(resultCode: Int, data: Intent?): ITransparentActivity {
        val top = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        ShareFilePick.start(picker, object : ICallback<Uri> {
            override fun onCallback(code: Int, message: String, data: Uri?) { got += code to data }
        })
        // Idling the main looper lets ShareFilePick start the host, which is then built from the
        // started intent.
        shadowOf(Looper.getMainLooper()).idle()
        val host = Robolectric.buildActivity(ITransparentActivity::class.java,
            shadowOf(top).nextStartedActivity).setup().get()
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(picker, started.intent)
        // The host receives the result for the exact picker intent it started.
        shadowOf(host).receiveResult(started.intent, resultCode, data)
        return host
    }

    @Test
    fun pickReportsTheChosenUri() {
        val uri = Uri.parse("content://files/1")
        assertTrue(pick(Activity.RESULT_OK, Intent().setData(uri)).isFinishing)
        assertEquals(listOf(BusinessCode.SUCCESS.code to uri), got)
    }

    @Test
    fun cancelledPickReportsReturnDataError() {
        assertTrue(pick(Activity.RESULT_CANCELED, null).isFinishing)
        // A cancel with no data reports RETURN_DATA_ERROR and a null Uri, and the host still
        // finishes.
        assertEquals(listOf(BusinessCode.RETURN_DATA_ERROR.code to null), got)
    }
}
