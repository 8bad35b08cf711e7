/*
 * Defines how NetClient hands a result back: it parses the body text, then calls onSuccess or
 * onFailed.
 */
package com.dalvatra.lib.net.response

import com.dalvatra.lib.net.model.ErrorModel

/**
 * 请求结果处理: T 为原始响应, Model 为解析后的结果
 */
interface IBaseResponse<Model, T> {
    fun parse(json: String): Model

    fun onSuccess(result: Model)

    fun onFailed(errorModel: ErrorModel?, exception: Throwable?)
}
