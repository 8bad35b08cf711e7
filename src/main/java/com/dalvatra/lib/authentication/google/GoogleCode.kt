package com.dalvatra.lib.authentication.google

/**
 * Google 登录返回码; 负数为本地错误, 与 Play services 的状态码分开
 */
enum class GoogleCode(private val code: Int, val message: String) {
    SUCCESS(0, "成功"),
    LOGIN_BY_ID(1, "ID Token 登录"),
    LOGIN_BY_PASSWORD(2, "密码登录"),
    NOT_LOGIN(-1, "未登录"),
    NO_CREDENTIALS(-2, "没有可用的凭据"),
    CREDENTIAL_ERROR(-3, "凭据错误");

    fun code() = code
}
