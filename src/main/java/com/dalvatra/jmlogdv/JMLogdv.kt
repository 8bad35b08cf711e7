/*
 * A static facade that passes registration, setup, remote-channel, cleanup, leveled logging and
 * upload calls to the single JMLogdvManger instance, and starts NetProbe network probes. Each
 * method fetches JMLogdvManger.getInstance() again, so all callers share that one manager's state.
 * The probe methods wrap the caller's ProbeCallback in logProbe, so each result is first logged at
 * info level under the manager's TAG and then handed back unchanged. Several probe methods take
 * ttl, and dnsProbe also takes timeout, without using them, which keeps the probe signatures
 * alike.
 */
package com.dalvatra.jmlogdv

import android.app.Activity
import android.app.Application

import com.dalvatra.jmlogdv.callback.ICallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.netprobe.NetProbe
import com.dalvatra.netprobe.ProbeCallback

import kotlin.jvm.JvmStatic

/**
 * @Description 日志管理器
 */
object JMLogdv {
    /**
     * 注册在Activity中注册日志
     */
    @JvmStatic
    fun register(
        context: Activity,
        appId: String,
        secretKey: String,
        maxFileSize: Int,
        countMax: Int,
        expiryDay: Int
    ): JMLogdv {
        // Only context.application reaches the manager, so it keeps the Application rather than
        // the Activity that was passed in.
        JMLogdvManger.getInstance().register(
            context.application,
            appId,
            secretKey,
            maxFileSize,
            countMax,
            expiryDay
        )
        // Returning the object itself lets calls chain, for example register(...).setDebug(true).
        return this
    }

    /**
     * 注册在Application中注册日志
     */
    @JvmStatic
    fun register(
        context: Application,
        appId: String,
        secretKey: String,
        maxFileSize: Int,
        countMax: Int,
        expiryDay: Int
    ): JMLogdv {
        JMLogdvManger.getInstance().register(context, appId, secretKey, maxFileSize, countMax, expiryDay)
        return this
    }

    /**
     * 不开启在线日志
     * 只开启 文件记录
     */
    @JvmStatic
    fun init(context: Application, callback: ICallback) {
        // Unlike the register overloads, this takes no appId or secretKey, and size, count and
        // expiry are left to the manager's init.
        JMLogdvManger.getInstance().init(context, callback)
    }

    @JvmStatic
    fun getDeviceId(): String? {
        // Passes the manager's nullable value straight through, so callers must handle null.
        return JMLogdvManger.getInstance().getDeviceId()
    }

    /**
     * 开启在线日志
     *
     * 此方法可以更新 appId 和 secretKey
     */
    @JvmStatic
    fun enableOnline(appId: String, secretKey: String, callback: ICallback) {
        // This can be called again later to replace the credentials given at registration.
        JMLogdvManger.getInstance().enableOnline(appId, secretKey, callback)
    }

    /**
     * 不开启在线日志 可配置注册参数
     * 只开启 文件记录
     */
    @JvmStatic
    fun init(
        context: Application,
        maxFileSize: Int,
        countMax: Int,
        expiryDay: Int,
        callback: ICallback
    ) {
        JMLogdvManger.getInstance().init(context, maxFileSize, countMax, expiryDay, callback)
    }

    /**
     * 配置是否调试模式
     * 测试模式 将输出到控制台
     */
    @JvmStatic
    fun setDebug(debug: Boolean) {
        // Stores the flag on the shared manager and then switches ILogger's Logcat output: true
        // turns console echo on and false turns it off.
        JMLogdvManger.getInstance().debug = debug
        if (debug) {
            ILogger.enableLogcat()
        } else {
            ILogger.disableLogcat()
        }
    }

    /**
     * 关联远程在线日志渠道
     */
    @JvmStatic
    fun attachRemote(host: String, port: Int) {
        // Host and port are passed unchecked; any validation is up to the manager.
        JMLogdvManger.getInstance().attachRemote(host, port)
    }

    /**
     * 断开远程在线日志渠道
     */
    @JvmStatic
    fun detachRemote() {
        JMLogdvManger.getInstance().detachRemote()
    }

    /**
     * 清空本地存储的日志
     */
    @JvmStatic
    fun clean() {
        JMLogdvManger.getInstance().clean()
    }

    /**
     * 调试方法
     */
    @JvmStatic
    fun debug(tag: String, log: String?, trace: Throwable) {
        // Each level has two overloads because trace is a non-null Throwable here, so callers
        // without an exception use the shorter form, while a null log string is allowed in both.
        JMLogdvManger.getInstance().debug(tag, log, trace)
    }

    /**
     * 调试方法
     */
    @JvmStatic
    fun debug(tag: String, log: String?) {
        JMLogdvManger.getInstance().debug(tag, log)
    }

    /**
     * 提示方法
     */
    @JvmStatic
    fun info(tag: String, log: String?, trace: Throwable) {
        JMLogdvManger.getInstance().info(tag, log, trace)
    }

    /**
     * 提示方法
     */
    @JvmStatic
    fun info(tag: String, log: String?) {
        JMLogdvManger.getInstance().info(tag, log)
    }

    /**
     * 警告方法
     */
    @JvmStatic
    fun warning(tag: String, log: String?, trace: Throwable) {
        JMLogdvManger.getInstance().warning(tag, log, trace)
    }

    /**
     * 警告方法
     */
    @JvmStatic
    fun warning(tag: String, log: String?) {
        JMLogdvManger.getInstance().warning(tag, log)
    }

    /**
     * 异常方法
     */
    @JvmStatic
    fun error(tag: String, log: String?, trace: Throwable) {
        JMLogdvManger.getInstance().error(tag, log, trace)
    }

    /**
     * 异常方法
     */
    @JvmStatic
    fun error(tag: String, log: String?) {
        JMLogdvManger.getInstance().error(tag, log)
    }

    /**
     * 异常方法
     */
    @JvmStatic
    fun printThrowable(tag: String, trace: Throwable) {
        // Logs only the throwable under the tag, with no message text.
        JMLogdvManger.getInstance().printThrowable(tag, trace)
    }

    /**
     * 将本地日志上传到服务器
     *
     * @param userId     用户ID, 必填
     * @param from       日志开始日期
     * @param to         日志结束日期
     * @param callBack   上传结果回调, 选填
     */
    @JvmStatic
    fun upload(userId: String, from: Long = 0L, to: Long = 0L, callBack: UploadCallBack? = null) {
        // from and to default to 0L when Kotlin callers omit them. Without @JvmOverloads, Java
        // callers see only the full four-argument form.
        JMLogdvManger.getInstance().upload(userId, from, to, callBack)
    }

    /**
     * 网络探测: ping, ttl 为 ping 的 TTL
     */
    @JvmStatic
    fun pingProbe(userId: String, address: String, ttl: Int, timeout: Long, requestId: String, count: Int, callback: ProbeCallback) {
        // ttl, timeout and count go straight to NetProbe.ping, and results are logged under the
        // name "ping".
        NetProbe.ping(address, ttl, timeout, count, logProbe("ping", userId, requestId, callback))
    }

    /**
     * 网络探测: tcp 连接 count 次, ttl 不可设置, 不使用
     */
    @JvmStatic
    fun tcpProbe(userId: String, address: String, ttl: Int, timeout: Long, requestId: String, port: Long, count: Int, callback: ProbeCallback) {
        // port arrives as a Long and is narrowed with toInt(), so 443L becomes 443. ttl is
        // accepted but not used.
        NetProbe.tcp(address, port.toInt(), timeout, count, logProbe("tcp", userId, requestId, callback))
    }

    /**
     * 网络探测: http GET, ttl 不使用
     */
    @JvmStatic
    fun httpProbe(userId: String, address: String, ttl: Int, timeout: Long, requestId: String, port: Long, callback: ProbeCallback) {
        // Neither ttl nor any count is passed on; NetProbe.http receives only address, port and
        // timeout.
        NetProbe.http(address, port.toInt(), timeout, logProbe("http", userId, requestId, callback))
    }

    /**
     * 网络探测: traceroute, 每跳的 TTL 从 1 到 maxHop, 所以 ttl 不使用
     */
    @JvmStatic
    fun traceRouteProbe(userId: String, address: String, ttl: Int, timeout: Long, requestId: String, maxHop: Int, probes: Int, callback: ProbeCallback) {
        // Hop depth comes from maxHop and attempts per hop from probes, so the ttl argument has no
        // effect.
        NetProbe.traceRoute(address, timeout, maxHop, probes, logProbe("traceroute", userId, requestId, callback))
    }

    /**
     * 网络探测: tls 握手, ttl 不使用
     */
    @JvmStatic
    fun tlsProbe(userId: String, address: String, ttl: Int, timeout: Long, requestId: String, port: Long, callback: ProbeCallback) {
        NetProbe.tls(address, port.toInt(), timeout, logProbe("tls", userId, requestId, callback))
    }

    /**
     * 网络探测: dns 解析, ttl 和 timeout 不使用
     */
    @JvmStatic
    fun dnsProbe(userId: String, address: String, ttl: Int, timeout: Long, requestId: String, callback: ProbeCallback) {
        // Only the address reaches NetProbe.dns, so ttl and timeout are ignored.
        NetProbe.dns(address, logProbe("dns", userId, requestId, callback))
    }

    // Writes each probe result to the log first, so uploaded logs carry it, then calls the caller back.
    private fun logProbe(name: String, userId: String, requestId: String, callback: ProbeCallback) =
        ProbeCallback { status, cost, detail ->
            JMLogdvManger.getInstance().info(
                JMLogdvManger.TAG,
                "$name probe, userId: $userId, requestId: $requestId, status: $status, duration: $cost, detail: $detail"
            )
            // The caller is called only after the info line has been written, with the same
            // status, cost and detail.
            callback.onCallback(status, cost, detail)
        }
}
