/*
 * Extension helpers that parse JSON through GsonUtils, hash strings or bytes to MD5 hex, and check
 * a code against the success value.
 */
package com.dalvatra.jmlogdv.extend

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.jmlogdv.enums.BusinessCode
import com.dalvatra.jmlogdv.net.model.ResultData

/**
 * JSON拓展文件
 *
 */

fun <T> String.fromJson2(clazz: Class<T>): T = clazz.let {
    GsonUtils.fromJson(this, it)
}
/**
 * Hashes the string's UTF-8 bytes; the 16-byte MD5 digest becomes 32 hex characters, lowercase
 * unless isUpperCase is true.
 */
fun String.md5Hex(isUpperCase: Boolean = false) = EncryptUtils.encryptMD5(this.toByteArray()).let {
    ConvertUtils.bytes2HexString(it, isUpperCase)
}

fun ByteArray.md5Hex(isUpperCase: Boolean = false) = EncryptUtils.encryptMD5(this).let {
    ConvertUtils.bytes2HexString(it, isUpperCase)
}

/**
 * 是否成功
 */
fun isSuccess(code: Int): Boolean = (code == BusinessCode.SUCCESS.code)

/**
 * 将Json解析为ResultData封装类型
 */
fun <T : Any> String.toResultData(clazz: Class<T>): ResultData<T> =
    clazz.let {
        // Builds the parameterized type ResultData<T> so that Gson fills result with a T rather
        // than a generic map.
        GsonUtils.fromJson(
                this, GsonUtils.getType(ResultData::class.java, it)
        )
    }
