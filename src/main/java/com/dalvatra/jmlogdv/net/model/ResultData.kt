/*
 * Generic response wrapper holding a code, an optional message and a typed result; its setters are
 * private, so outside code can only read these fields, while Gson fills them by reflection.
 */
package com.dalvatra.jmlogdv.net.model

import com.blankj.utilcode.util.GsonUtils

import java.io.Serializable

/**
 * 网络请求响应的Model
 */
open class ResultData<T> : Serializable {
    /**
     * 代码 0：成功
     */
    var code = 0
        private set
    /**
     * 消息
     */
    var message: String? = null
        private set
    /**
     * model
     */
    var result: T? = null
        private set

    override fun toString(): String {
        return GsonUtils.toJson(this)
    }
}
