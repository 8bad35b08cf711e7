package com.dalvatra.jmlogdv.net.model

import com.dalvatra.jmlogdv.utils.DeviceInfoStore

import java.io.Serializable

//日志对象
class LogModel : Serializable {
    //日志级别
    var level = 0

    //进程ID
    var process_id = DeviceInfoStore.getInstance().processId

    //线程ID
    var thread_id: Long = 0

    //日志所在的进程
    var process_name = DeviceInfoStore.getInstance().processName

    //日志所在的线程
    var thread_name = ""

    //是否是主线程的日志
    var is_main = true

    //tag
    var tag = ""

    //日志信息
    var msg = ""

    //本地时间
    var local_time: Long = 0
}
