package com.dalvatra.jmlogdv

import android.app.Activity
import android.app.Application

import com.dalvatra.jmlogdv.callback.ICallback
import com.dalvatra.lib.log.ILogger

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
        // Only the application is kept, so registering from an Activity behaves like the
        // Application overload.
        JMLogdvManger.getInstance().register(
            context.application,
            appId,
            secretKey,
            maxFileSize,
            countMax,
            expiryDay
        )
        // Returns this object so setup calls can be chained.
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
        // Every method delegates to the single JMLogdvManger instance, so all overloads share one
        // state.
        JMLogdvManger.getInstance().register(context, appId, secretKey, maxFileSize, countMax, expiryDay)
        return this
    }

    /**
     * 不开启在线日志
     * 只开启 文件记录
     */
    @JvmStatic
    fun init(context: Application, callback: ICallback) {
        JMLogdvManger.getInstance().init(context, callback)
    }

    @JvmStatic
    fun getDeviceId(): String? {
        // May be null, so callers must handle a missing device id.
        return JMLogdvManger.getInstance().getDeviceId()
    }

    /**
     * 开启在线日志
     *
     * 此方法可以更新 appId 和 secretKey
     */
    @JvmStatic
    fun enableOnline(appId: String, secretKey: String, callback: ICallback) {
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
        // The manager flag and Logcat output are switched together, so false also turns Logcat
        // off.
        JMLogdvManger.getInstance().setDebug(debug)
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
        // trace must be non-null here; use the two-argument overload when there is none.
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
        // Zero bounds and a null callBack are forwarded as given, and the manager decides how they
        // are read.
        JMLogdvManger.getInstance().upload(userId, from, to, callBack)
    }
}
