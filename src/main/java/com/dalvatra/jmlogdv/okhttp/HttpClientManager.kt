/*
 * Sets up one named NetClient for the logging library and hands out its RxJava2 API. A single
 * shared instance holds a header interceptor and a no-op response interceptor. initClient must run
 * before rxJava2Api is used, because rxJava2Api reads the client registered under NET_CLIENT. Any
 * later initClient call only logs a warning.
 */
package com.dalvatra.jmlogdv.okhttp

import com.dalvatra.jmlogdv.LogdvConstants
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.NetClient
import com.dalvatra.lib.net.callback.IResponseInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool

class HttpClientManager private constructor() {

    private var headerInterceptor: HeaderInterceptor = HeaderInterceptor()

    /**
     * Re-runs header setup on the interceptor object already attached to the client, so new
     * headers take effect without rebuilding the client.
     */
    fun resetHeaders() {
        headerInterceptor.initHeaders()
    }

    private var responseInterceptor: IResponseInterceptor = NoOpResponseInterceptor()

    val rxJava2Api: NetClient.RxJava2Api
        get() = NetClient.getInstance(NET_CLIENT).rxJava2Api

    /**
     * Flipped before the build steps run, so every later initClient call returns at the check.
     */
    private var initialized = false

    fun initClient() {
        if (initialized) {
            ILogger.getLogger(LogdvConstants.LOG_TAG).warn("already initialized http library")
            return
        }
        ILogger.getLogger(LogdvConstants.LOG_TAG).info("initialize http library")
        initialized = true
        val builder = NetClient.Builder.newBuilder()
        // The host comes from the logdv.hostUrl system property when it is set, and from the
        // built-in default otherwise.
        builder.hostUrl(System.getProperty("logdv.hostUrl", "https://log-api.example/"))
                .interceptor(headerInterceptor)
        // The pool keeps at most 5 idle connections, and each one is evicted after 10 seconds
        // idle.
        val pool = ConnectionPool(5, 10, TimeUnit.SECONDS)
        builder.getOKHttpBuilder().connectionPool(pool)
        NetClient.getInstance(NET_CLIENT).init(builder)
        // The response interceptor is attached after init, on the same named instance.
        NetClient.getInstance(NET_CLIENT).setInterceptor(responseInterceptor)
    }

    companion object {
        private const val NET_CLIENT = "jiamian-logger"
        var instance = HttpClientManager()
    }
}
