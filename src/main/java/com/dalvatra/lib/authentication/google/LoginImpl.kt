/*
 * Runs the older GoogleSignIn account flow inside a transparent host activity. start() opens
 * ITransparentActivity over the current top activity with this object as its delegate. onCreated
 * launches the client's sign-in intent under request code 9. onActivityResult closes the host,
 * extracts the GoogleSignInAccount, and reports either LOGIN_BY_ID with the account or the
 * ApiException's status code and message.
 */
package com.dalvatra.lib.authentication.google

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.blankj.utilcode.util.ActivityUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity

/**
 * Each instance serves one sign-in attempt and keeps the client and callback until the result
 * arrives.
 */
internal class LoginImpl(private val signInClient: GoogleSignInClient, private val callback: ICallback<GoogleSignInAccount>): ITransparentActivity.TransActivityDelegate() {
    companion object {
        const val LOGIN_REQ = 9
    }

    override fun onActivityResult(
        activity: ITransparentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results with any other request code are ignored, and the host activity stays open.
        if (requestCode != LOGIN_REQ) {
            ILogger.getLogger("google-identity").warn("not google login request")
            return
        }
        // The host is finished before parsing, so it closes on both success and failure.
        activity.finish()
        ILogger.getLogger("google-identity").info("login result code: $resultCode, data: $data")

        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val result = task.getResult(ApiException::class.java)
            onCallback(callback, GoogleCode.LOGIN_BY_ID, result)
        } catch (e: ApiException) {
            // The status extra is read only to enrich the log and the fallback message; the
            // reported code always comes from the exception.
            val hasStatus = data != null && data.hasExtra("googleSignInStatus")
            val status = if (data != null && hasStatus) {
                data.getParcelableExtra<Status>("googleSignInStatus")
            } else {
                null
            }
            ILogger.getLogger("google-identity").warn("parse sign in account failed, status: $status", e)
            val code = e.statusCode
            // Message precedence is the exception's localized message, then the status text, then
            // the fixed text.
            val msg = e.localizedMessage ?: status?.toString() ?: "unknow error"
            callback.onCallback(code, msg)
        }
    }

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        // The transparent host window lets touches pass through to what lies beneath
        activity.window.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )

        // The result comes back to this delegate's onActivityResult through the host activity.
        activity.startActivityForResult(signInClient.signInIntent, LOGIN_REQ)
    }

    internal fun start() {
        // Hosts the flow on whichever activity is topmost when start runs.
        val activity = ActivityUtils.getTopActivity()
        ITransparentActivity.start(activity, this)
    }
}
