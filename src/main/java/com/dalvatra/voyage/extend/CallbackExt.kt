/*
 * Lets any ICallback receive a BusinessCode's number and message, with optional data.
 */
package com.dalvatra.voyage.extend

import com.dalvatra.lib.api.ICallback
import com.dalvatra.voyage.enums.BusinessCode

/**
 * 将返回码和数据派发给回调
 */
fun <T> ICallback<T>.dispatchResult(code: BusinessCode, data: T? = null) {
    onCallback(code.code, code.message, data)
}
