/*
 * A single-method callback that receives an upload's result code and message.
 */
package com.dalvatra.jmlogdv

/**
 * 上传结果回调
 */
interface UploadCallBack {
    fun invoke(code: Int, message: String)
}
