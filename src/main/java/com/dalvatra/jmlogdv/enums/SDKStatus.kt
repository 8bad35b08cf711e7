package com.dalvatra.jmlogdv.enums

/**
 * SDK status enum class，包含初始化、配置相关状态。
 */
enum class SDKStatus {
    //尚未初始化
    UNINITIALIZED,
    //初始化中
    INITIALIZING,
    //初始化完成
    INITIALIZED,
    //拉取了线上配置
    ONLINE_CONFIGURED
}
