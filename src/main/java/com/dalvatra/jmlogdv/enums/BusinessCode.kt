/*
 * Enumerates result codes with messages: zero means success, negative values are SDK-side codes,
 * and the flag marks codes that come from the server.
 */
package com.dalvatra.jmlogdv.enums

/**
 * JmLogDv 返回码枚举，使用返回码表示成功或者失败，渠道客户端可以根据是否为成功码去决策。具体错误原因可以通过错误码（@see apiCode & @see message）获得
 */
enum class BusinessCode(val code: Int, val message: String, val isServerCode: Boolean = false) {
    //成功
    SUCCESS(0, "成功"),

    FAILED(-1, "失败"),

    /********************SDK初始化相关返回码(以-1000开头)*********************************/
    INIT_DUPLICATE(-1000, "重复初始化"),      //重复初始化
    NOT_INITIALIZED(-1001, "SDK未初始化，请先初始化"),          //SDK未初始化。初始化成功后，调用即可成功
    NOT_CONFIGURED(-1002, "SDK未配置线上功能，请先配置线上功能"),          //SDK未配置线上功能，请先配置线上功能

    /******************** 数据返回相关的 返回码(以-1100开头) *********************************/
    RETURN_DATA_ERROR(-1100, "返回数据错误"),      //返回数据错误

    /******************** 服务端返回码(以20开头)*********************************/
    FILE_ALREADY_EXITS(20003, "文件已存在", true);      //文件已存在

}
