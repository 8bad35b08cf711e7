package com.dalvatra.lib.net.model

/**
 * 请求错误: HTTP 状态码 (I/O 错误为 -1) 与信息
 */
class ErrorModel(val code: Int, val message: String?)
