package com.dalvatra.lib.net.response

/**
 * 以响应文本解析结果的请求处理
 */
abstract class BaseResponse<T> : IBaseResponse<T, String>
