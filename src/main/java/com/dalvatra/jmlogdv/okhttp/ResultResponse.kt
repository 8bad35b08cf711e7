/*
 * Adapts the base response handler to ResultData. It finds T by reflection, parses JSON into
 * ResultData of that type, and routes both success and failure to onResponse.
 */
package com.dalvatra.jmlogdv.okhttp

import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.jmlogdv.enums.BusinessCode
import com.dalvatra.jmlogdv.net.model.ResultData
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.BaseResponse
import com.dalvatra.lib.util.ClassUtil

import java.lang.reflect.Type

/**
 * 统一的请求返回处理
 */
abstract class ResultResponse<T> : BaseResponse<ResultData<T>>() {
    /**
     * Resolves T from the concrete subclass's type arguments; if ClassUtil returns null, the !!
     * throws while the object is being built.
     */
    private val dataType: Type = ClassUtil.findActualArgumentsType(javaClass, ResultResponse::class.java)!![0]

    override fun onFailed(errorModel: ErrorModel?, exception: Throwable?) {
        val message: String? = exception?.message
        // A failure reports RETURN_DATA_ERROR's code with null data, using the exception message
        // or, when there is none, that code's own message.
        onResponse(BusinessCode.RETURN_DATA_ERROR.code, message ?: BusinessCode.RETURN_DATA_ERROR.message, null)
    }

    override fun onSuccess(result: ResultData<T>) {
        onResponse(result.code, result.message ?: "", result)
    }

    override fun parse(json: String): ResultData<T> {
        return GsonUtils.fromJson(json, GsonUtils.getType(ResultData::class.java, dataType))
    }

    /**
     * 回调
     */
    abstract fun onResponse(code: Int, message: String, data: ResultData<T>? = null)
}
