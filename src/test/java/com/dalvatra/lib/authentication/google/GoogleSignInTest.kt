/*
 * Robolectric tests of the Google sign-in wrappers, with the Unity activity as the top activity.
 * Without Play services both sign calls fail with API_NOT_CONNECTED. A one-tap login is started
 * through a transparent host activity, and each returned intent is mapped to a result code.
 * Sign-out reports SUCCESS. Calls records every callback, so the order of codes can be checked.
 */
package com.dalvatra.lib.authentication.google

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.util.view.ITransparentActivity
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    /**
     * Declared open so signOutReportsSuccess can also mix in IJsonCallback; each callback is kept
     * as code, message and data.
     */
    open class Calls<T> : ICallback<T> {
        val got = mutableListOf<Triple<Int, String, T?>>()
        override fun onCallback(code: Int, message: String, data: T?) { got += Triple(code, message, data) }
    }

    private val top = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

    // SignInCredential's constructor is package-private: id, names, picture, password, token, phone, key
    private fun credential(password: String?, token: String?): SignInCredential =
        SignInCredential::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, Uri::class.java, String::class.java,
            String::class.java, String::class.java, PublicKeyCredential::class.java)
            .apply { isAccessible = true }
            .newInstance("a@b.c", null, null, null, null, password, token, null, null)

    /**
     * Builds an intent that carries a success status and the credential as serialized extras; null
     * gives an empty intent with neither extra.
     */
    private fun result(credential: SignInCredential?) = Intent().also {
        if (credential != null) {
            SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, it, "status")
            SafeParcelableSerializer.serializeToIntentExtra(credential, it, "sign_in_credential")
        }
    }

    @Test
    fun signWithoutPlayServicesReportsTheLibraryFailure() {
        val calls = Calls<SignInCredential>()
        GoogleOneKeyClient.sign(top, "server-id", calls)
        GoogleOneKeyClient.signInEnablePassword(top, "server-id", calls)
        // The library fails the task on its own GoogleApiHandler thread, then answers on main.
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for both answers, idling the main looper between polls.
        while (calls.got.size < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf(CommonStatusCodes.API_NOT_CONNECTED, CommonStatusCodes.API_NOT_CONNECTED),
            calls.got.map { it.first })
        // The message carries the connection result, SERVICE_INVALID here, and the data is null.
        assertTrue(calls.got[0].second.contains("SERVICE_INVALID"))
        assertNull(calls.got[0].third)
    }

    @Test
    fun oneKeyLoginMapsTheReturnedCredential() {
        val calls = Calls<SignInCredential>()
        // The pending intent only needs to be startable; FLAG_IMMUTABLE satisfies the mutability
        // flag that newer Android versions demand.
        val pending = PendingIntent.getActivity(top, 0, Intent("one-tap"), PendingIntent.FLAG_IMMUTABLE)
        val login = OneKeyLoginImpl(Identity.getSignInClient(top), BeginSignInResult(pending), calls)
        login.start()
        shadowOf(Looper.getMainLooper()).idle()
        // start launches ITransparentActivity from the top activity, and building that activity
        // from the started intent gives the host that sends the pending intent.
        val host = Robolectric.buildActivity(ITransparentActivity::class.java,
            shadowOf(top).nextStartedActivity).setup().get()
        // The host started the intent sender for a result with LOGIN_REQ, the request code that
        // onActivityResult matches.
        assertEquals(OneKeyLoginImpl.LOGIN_REQ, shadowOf(host).lastIntentSenderRequest.requestCode)

        val byToken = credential(null, "token")
        val byPassword = credential("pw", null)
        // Four results in turn: a token credential maps to LOGIN_BY_ID, a password credential to
        // LOGIN_BY_PASSWORD, one with neither to CREDENTIAL_ERROR with no data, and an empty
        // intent to the cancelled status code.
        for (data in listOf(result(byToken), result(byPassword), result(credential(null, null)), result(null))) {
            login.onActivityResult(host, OneKeyLoginImpl.LOGIN_REQ, Activity.RESULT_OK, data)
        }
        // The host finishes once it has handled a result.
        assertTrue(host.isFinishing)
        assertEquals(listOf(GoogleCode.LOGIN_BY_ID.code(), GoogleCode.LOGIN_BY_PASSWORD.code(),
            GoogleCode.CREDENTIAL_ERROR.code(), Status.RESULT_CANCELED.statusCode), calls.got.map { it.first })
        assertEquals(byToken, calls.got[0].third)
        assertEquals(byPassword, calls.got[1].third)
        assertNull(calls.got[2].third)
    }

    @Test
    fun signOutReportsSuccess() {
        // Records callbacks and is also an IJsonCallback, the type that signOut takes.
        val calls = object : Calls<String>(), IJsonCallback {}
        GoogleOneKeyClient.signOut(top, calls)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(GoogleCode.SUCCESS.code()), calls.got.map { it.first })
    }
}
