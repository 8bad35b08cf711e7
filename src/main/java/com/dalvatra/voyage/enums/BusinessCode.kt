package com.dalvatra.voyage.enums

/**
 * Voyage 返回码
 */
enum class BusinessCode(val code: Int, val message: String) {
    //成功
    SUCCESS(0, "成功"),

    //返回数据错误
    RETURN_DATA_ERROR(-1100, "返回数据错误")
}
