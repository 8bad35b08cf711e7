/*
 * The two HTTP methods NetClient can send; GET is sent without a body.
 */
package com.dalvatra.lib.net.enums

/**
 * 请求方式
 */
enum class NetRequestEnum {
    GET,
    POST
}
