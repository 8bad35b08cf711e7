package com.dalvatra.jmlogdv.net.model

import java.io.Serializable

/**
 * 客户端配置配置文件
 */
class ClientConfigRes : Serializable {
    //是否自动捕获崩溃日志
    var autoCrashLog = false

    //是否采集崩溃
    var crashLog = false
}
