package com.dalvatra.lib.net.callback

import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.IBaseResponse
import io.reactivex.Flowable
import rx.Observable

/**
 * 响应拦截器
 */
interface IResponseInterceptor {
    /**
     * A failed RxJava 2 request: the error model that reaches onFailed, or null.
     */
    fun <T : Any, Model> intercept(request: Flowable<T>, response: IBaseResponse<Model, T>, errorModel: ErrorModel): ErrorModel?

    /**
     * True when the body is an error answer: it goes to onFailed with parseError(json).
     */
    fun intercept(json: String): Boolean

    /**
     * A failed RxJava 1 request.
     */
    fun <T : Any, Model> intercept(request: Observable<T>, response: IBaseResponse<Model, T>, errorModel: ErrorModel): ErrorModel?

    fun parseError(json: String): ErrorModel?
}
