/*
 * Defines a generic result callback, plus a helper that sends a GoogleCode's number and message
 * through it.
 */
package com.dalvatra.lib.api

import com.dalvatra.lib.authentication.google.GoogleCode

/**
 * 通用回调, data 为成功时带回的数据
 */
interface ICallback<T> {
    fun onCallback(code: Int, message: String, data: T? = null)
}

/**
 * JSON 字符串数据的回调
 */
interface IJsonCallback : ICallback<String>

fun <T> onCallback(callback: ICallback<T>, code: GoogleCode, data: T? = null) {
    callback.onCallback(code.code(), code.message, data)
}
