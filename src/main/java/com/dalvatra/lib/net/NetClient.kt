/*
 * Keeps one HTTP client per name and runs its requests through OkHttp on RxJava 2's io scheduler.
 * Each client is set up with init from a Builder, may be given a response interceptor, and is used
 * through rxJava2Api; each response body is checked by the interceptor, then parsed, and handed to
 * onSuccess or onFailed.
 */
package com.dalvatra.lib.net

import com.dalvatra.lib.net.callback.IResponseInterceptor
import com.dalvatra.lib.net.enums.NetRequestEnum
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.model.HttpInterface
import com.dalvatra.lib.net.response.BaseResponse
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * 网络请求客户端, 每个名称一个实例
 */
class NetClient private constructor() {
    companion object {
        private val clients = ConcurrentHashMap<String, NetClient>()

        @JvmStatic
        fun getInstance(name: String): NetClient = clients.getOrPut(name) { NetClient() }
    }

    private var hostUrl = ""
    private var client = OkHttpClient()
    private var interceptor: IResponseInterceptor? = null

    val rxJava2Api = RxJava2Api()

    fun init(builder: Builder) {
        hostUrl = builder.hostUrl
        // Builds a new OkHttpClient from the builder, so interceptors added to the Builder
        // afterwards take effect only after another init.
        client = builder.getOKHttpBuilder().build()
    }

    fun setInterceptor(interceptor: IResponseInterceptor) {
        this.interceptor = interceptor
    }

    class Builder private constructor() {
        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }

        internal var hostUrl = ""
        private val okHttpBuilder = OkHttpClient.Builder()

        fun hostUrl(url: String): Builder {
            hostUrl = url
            return this
        }

        fun interceptor(interceptor: Interceptor): Builder {
            okHttpBuilder.addInterceptor(interceptor)
            return this
        }

        fun getOKHttpBuilder() = okHttpBuilder
    }

    private class HttpException(val code: Int, message: String) : IOException(message)

    /**
     * Requests run on RxJava 2's io scheduler; params go out as request headers.
     */
    inner class RxJava2Api {
        fun <T> request(api: HttpInterface, params: Map<String, String>?, response: BaseResponse<T>) {
            execute(api, params, null, response)
        }

        fun <T> requestWithRequestBody(api: HttpInterface, params: Map<String, String>, body: RequestBody, response: BaseResponse<T>) {
            execute(api, params, body, response)
        }

        private fun <T> execute(api: HttpInterface, params: Map<String, String>?, body: RequestBody?, response: BaseResponse<T>) {
            // A relative URL is appended as is: for example, hostUrl "A/" and getUrl "v1" give
            // "A/v1". The slash therefore belongs on exactly one side.
            val builder = Request.Builder().url(if (api.isFullUrl()) api.getUrl() else hostUrl + api.getUrl())
            params?.forEach { (name, value) -> builder.header(name, value) }
            when (api.getRequestMethod()) {
                NetRequestEnum.GET -> builder.get()
                // OkHttp needs a body for POST, so an empty one is sent when none is given.
                NetRequestEnum.POST -> builder.post(body ?: RequestBody.create(null, ByteArray(0)))
            }
            val request = builder.build()
            // Nothing runs until subscribe is called; then the call executes on an io thread, use
            // closes the response, and any non-2xx status throws HttpException.
            val flowable = Flowable.fromCallable {
                client.newCall(request).execute().use {
                    if (!it.isSuccessful) {
                        throw HttpException(it.code(), "HTTP ${it.code()} ${it.message()}")
                    }
                    it.body()!!.string()
                }
            }.subscribeOn(Schedulers.io())
            flowable.subscribe({ json ->
                deliver { onBody(json, response) }
            }, { error ->
                deliver {
                    // For example, a 404 gives code 404 with "HTTP 404" plus the reason phrase; a
                    // refused connection gives -1 with the exception's message.
                    val errorModel = ErrorModel(if (error is HttpException) error.code else -1, error.message)
                    // The interceptor may replace the error model; when it returns null, or no
                    // interceptor is set, the original model is passed on.
                    response.onFailed(interceptor?.intercept(flowable, response, errorModel) ?: errorModel, error)
                }
            })
        }

        private fun <T> onBody(json: String, response: BaseResponse<T>) {
            val interceptor = interceptor
            // A successful HTTP body can still be an error answer; in that case parse and
            // onSuccess are skipped.
            if (interceptor != null && interceptor.intercept(json)) {
                response.onFailed(interceptor.parseError(json), null)
                return
            }
            // A parse failure goes to onFailed with code -1 and the exception, and onSuccess is
            // never reached.
            val result = try {
                response.parse(json)
            } catch (e: Exception) {
                response.onFailed(ErrorModel(-1, e.message), e)
                return
            }
            response.onSuccess(result)
        }

        /**
         * Answers reach the callbacks one at a time; a callback's own failure is printed, not
         * answered again.
         */
        private fun deliver(block: () -> Unit) {
            try {
                // Locking on the NetClient handles the answers of all its requests one at a time,
                // so a slow callback holds up the others.
                synchronized(this@NetClient) { block() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
