/*
 * Response interceptor that changes nothing. Both request-level hooks hand back the error model
 * they were given, the raw-JSON hook returns false, and parseError builds no model.
 */
package com.dalvatra.jmlogdv.okhttp

import com.dalvatra.lib.net.callback.IResponseInterceptor
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.IBaseResponse

import io.reactivex.Flowable

import rx.Observable

class NoOpResponseInterceptor : IResponseInterceptor {
    override fun <T : Any, Model> intercept(request: Flowable<T>, response: IBaseResponse<Model, T>, errorModel: ErrorModel): ErrorModel? {
        return errorModel
    }

    override fun intercept(json: String): Boolean {
        return false
    }

    override fun <T : Any, Model> intercept(request: Observable<T>, response: IBaseResponse<Model, T>, errorModel: ErrorModel): ErrorModel? {
        return errorModel
    }

    /**
     * Null here means no error model is produced from the JSON.
     */
    override fun parseError(json: String): ErrorModel? {
        return null
    }
}
