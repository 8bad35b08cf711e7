/*
 * Finishes a One Tap sign-in that GoogleOneKeyClient has begun. start() opens a transparent host
 * activity with this delegate. onCreated fires the BeginSignInResult's pending intent under
 * request code 8. onActivityResult closes the host and reads the SignInCredential from the
 * returned intent. It classifies the credential as ID token, then password, otherwise
 * CREDENTIAL_ERROR, and reports failures with the ApiException's status code and message.
 */
package com.dalvatra.lib.authentication.google

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.blankj.utilcode.util.ActivityUtils
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity

/**
 * Holds the client that decodes the result intent, the begin result whose pending intent is shown,
 * and the callback invoked once per result.
 */
class OneKeyLoginImpl(private val client: SignInClient,
                      private val beginSignInResult: BeginSignInResult,
                      private val callback: ICallback<SignInCredential>
):
    ITransparentActivity.TransActivityDelegate() {
    companion object {
        const val LOGIN_REQ = 8
    }

    override fun onActivityResult(
        activity: ITransparentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Only results tagged with this request code are handled; others leave the host open.
        if (requestCode != LOGIN_REQ) {
            ILogger.getLogger("google-identity").warn("not google login request")
            return
        }
        activity.finish()
        try {
            // Throws ApiException when the intent holds no credential, for example when the user
            // dismisses the picker.
            val credential = client.getSignInCredentialFromIntent(data)
            // The ID token is checked first, so a credential carrying both a token and a password
            // is reported as LOGIN_BY_ID.
            if (credential.googleIdToken != null) {
                ILogger.getLogger("google-identity").info("login by token")
                onCallback(callback, GoogleCode.LOGIN_BY_ID, credential)
            } else if (credential.password != null){
                ILogger.getLogger("google-identity").info("login by password")
                onCallback(callback, GoogleCode.LOGIN_BY_PASSWORD, credential)
            } else {
                ILogger.getLogger("google-identity").warn("no available credential")
                // Reached when the credential has neither a token nor a password; no credential
                // object is passed along.
                onCallback(callback, GoogleCode.CREDENTIAL_ERROR)
            }
        } catch (e: ApiException) {
            val status = if (data != null && data.hasExtra("status")) {
                // This status extra is stored as safe-parcelable bytes under "status", so it is
                // deserialized with SafeParcelableSerializer rather than getParcelableExtra.
                SafeParcelableSerializer.deserializeFromIntentExtra(data, "status", Status.CREATOR)
            } else {
                null
            }
            ILogger.getLogger("google-identity").warn("parse credential failed, status: $status", e)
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
        // The call passes no fill-in intent and zero flag mask, flag values and extra flags, so
        // the intent sender runs as built, and its result returns here under LOGIN_REQ.
        activity.startIntentSenderForResult(beginSignInResult.pendingIntent.intentSender, LOGIN_REQ, null, 0, 0, 0)
    }

    internal fun start() {
        val activity = ActivityUtils.getTopActivity()
        ITransparentActivity.start(activity, this)
    }
}
