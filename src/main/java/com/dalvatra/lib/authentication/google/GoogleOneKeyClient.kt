/*
 * Runs Google One Tap sign-in through the Identity API. Each entry point builds a
 * BeginSignInRequest on a shared, lazily created SignInClient. On success it hands the returned
 * pending intent to OneKeyLoginImpl, which shows it from a transparent activity and reports the
 * credential. On failure it passes a status code and message straight to the caller's callback.
 * sign offers Google ID tokens from every account on the device, while signInEnablePassword also
 * offers saved passwords, limits ID tokens to accounts that were authorized before, and allows
 * auto-selection.
 */
package com.dalvatra.lib.authentication.google

import android.content.Context
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger

object GoogleOneKeyClient {
    /**
     * Cached client, built from the first Context passed in; later calls reuse it whatever context
     * they pass.
     */
    private var signInClient: SignInClient? = null

    private fun getOrCreateClient(context: Context): SignInClient {
        if (signInClient == null) {
            signInClient = Identity.getSignInClient(context)
        }
        return signInClient!!
    }

    private fun startPasswordLogin(client: SignInClient, callback: ICallback<SignInCredential>, result: BeginSignInResult) {
        OneKeyLoginImpl(client, result, callback).start()
    }

    /**
     * Completion is asynchronous: the callback fires only after the account picker finishes, or
     * right away if beginSignIn fails.
     */
    fun sign(context: Context, serverClientId: String, callback: ICallback<SignInCredential>) {
        val client = getOrCreateClient(context)
        // With filtering off, every Google account on the device is listed, not only accounts that
        // signed in to this app before.
        val request = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build())
            .build()
        client.beginSignIn(request)
            .addOnSuccessListener {
                // The result carries only a pending intent, not a credential, so the UI must still
                // be shown to get one.
                startOneKeyLogin(client, callback, it)
            }.addOnFailureListener { e ->
                reportSignInFailure(callback, e)
            }
    }

    fun signInEnablePassword(context: Context, serverClientId: String, callback: ICallback<SignInCredential>) {
        val client = getOrCreateClient(context)
        // Auto-select lets the picker skip user interaction when exactly one matching credential
        // exists, and authorized-account filtering narrows ID tokens to earlier sign-ins.
        val request = BeginSignInRequest.builder()
            .setPasswordRequestOptions(
                BeginSignInRequest.PasswordRequestOptions
                .builder()
                .setSupported(true)
                .build())
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                .setSupported(true)
                .setServerClientId(serverClientId)
                .setFilterByAuthorizedAccounts(true)
                .build())
            .setAutoSelectEnabled(true)
            .build()
        client.beginSignIn(request)
            .addOnSuccessListener {
               startPasswordLogin(client, callback, it)
            }
            .addOnFailureListener { e ->
                reportPasswordSignInFailure(callback, e)
            }
    }

    /**
     * Reports SUCCESS as soon as signOut is issued, without waiting for the Task it returns to
     * complete.
     */
    fun signOut(context: Context, callback: IJsonCallback) {
        getOrCreateClient(context)
        if (signInClient != null) {
            signInClient!!.signOut()
            onCallback(callback, GoogleCode.SUCCESS)
        } else {
            onCallback(callback, GoogleCode.NOT_LOGIN)
        }
    }

    private fun reportPasswordSignInFailure(
        callback: ICallback<SignInCredential>,
        exception: Exception
    ) {
        val msg = exception.localizedMessage ?: "unknow error"
        // An ApiException keeps its own status code; any other exception type, for example a
        // RuntimeException, is reported with NO_CREDENTIALS' code.
        val code = when (exception) {
            is ApiException -> exception.statusCode
            else -> GoogleCode.NO_CREDENTIALS.code()
        }
        ILogger.getLogger("google-identity").warn("begin sign in failed", exception)
        // The message falls back to the fixed text when the exception has no localized message.
        callback.onCallback(code, msg)
    }

    private fun startOneKeyLogin(client: SignInClient, callback: ICallback<SignInCredential>, result: BeginSignInResult) {
        OneKeyLoginImpl(client, result, callback).start()
    }

    private fun reportSignInFailure(
        callback: ICallback<SignInCredential>,
        exception: Exception
    ) {
        val msg = exception.localizedMessage ?: "unknow error"
        val code = when (exception) {
            is ApiException -> exception.statusCode
            else -> GoogleCode.NO_CREDENTIALS.code()
        }
        ILogger.getLogger("google-identity").warn("begin sign in failed", exception)
        callback.onCallback(code, msg)
    }
}
