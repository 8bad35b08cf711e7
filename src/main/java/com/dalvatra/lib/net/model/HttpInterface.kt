package com.dalvatra.lib.net.model

import com.dalvatra.lib.net.enums.NetRequestEnum

/**
 * 接口定义: 请求方式与地址
 */
interface HttpInterface {
    fun getRequestMethod(): NetRequestEnum

    /**
     * Joined with the client's host URL unless isFullUrl() is true.
     */
    fun getUrl(): String

    fun isFullUrl(): Boolean
}
