/*
 * Pairs each Google sign-in result with a code and a message; the outcomes are positive and the
 * failures negative.
 */
package com.dalvatra.lib.authentication.google

/**
 * Google 登录返回码; 负数为本地错误, 与 Play services 的状态码分开
 */
enum class GoogleCode(private val code: Int, val message: String) {
    SUCCESS(100, "成功"),
    LOGIN_BY_ID(101, "ID Token 登录"),
    LOGIN_BY_PASSWORD(102, "密码登录"),
    NOT_LOGIN(-101, "未登录"),
    NO_CREDENTIALS(-102, "没有可用的凭据"),
    CREDENTIAL_ERROR(-103, "凭据错误");

    fun code() = code
}
