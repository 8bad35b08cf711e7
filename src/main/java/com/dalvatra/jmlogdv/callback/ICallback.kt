/*
 * Defines a single callback that receives an integer result code and a message.
 */
package com.dalvatra.jmlogdv.callback

/**
 * 通用的回调接口
 */
interface ICallback {
    fun onCallback(apiCode: Int, message: String)
}
