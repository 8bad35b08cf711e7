/*
 * Wraps a file path as an OkHttp octet-stream request body whose content is that file.
 */
package com.dalvatra.jmlogdv.okhttp

import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File

object RequestBodyUtil {
    /**
     * 文件内容作为请求体
     */
    fun fromFile(path: String): RequestBody =
        RequestBody.create(MediaType.get("application/octet-stream"), File(path))
}
