/*
 * Lists the SDK's server endpoints, each with a relative path and an HTTP method, and exposes them
 * through HttpInterface.
 */
package com.dalvatra.jmlogdv.okhttp

import com.dalvatra.lib.net.enums.NetRequestEnum
import com.dalvatra.lib.net.model.HttpInterface

/**
 * LogDv的链接
 */
enum class WebUrl(private val urlPath: String, private val requestType: NetRequestEnum, private val fullUrl: Boolean = false) : HttpInterface {

     //拉取线上配置文件信息
     CLIENT_CONFIG("logdv/client/config", NetRequestEnum.GET),

     //上传日志
     UPLOAD_LOG("logdv/client/log/upload", NetRequestEnum.POST),

     //上传崩溃日志
     UPLOAD_CRASH_LOG("logdv/client/log/crash/upload", NetRequestEnum.POST),

     //获取日志任务
     TASK("logdv/client/log/task", NetRequestEnum.GET);

     override fun getRequestMethod() = requestType

     override fun getUrl() = urlPath

     /**
      * No entry passes fullUrl, so every endpoint reports false and uses a relative path.
      */
     override fun isFullUrl() = fullUrl
}
