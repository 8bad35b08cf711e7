/*
 * OkHttp interceptor that adds device and app headers plus a signature to each request.
 * initHeaders fills a shared map once. Each intercept copies the non-empty entries of that map,
 * moves in any logdv- headers the caller set, and adds a timestamp, a nonce and the network type.
 * It then signs the sorted set and writes everything onto the request. Call initHeaders before
 * sending requests; otherwise only the caller headers and the signing fields go out.
 */
package com.dalvatra.jmlogdv.okhttp

import android.content.Context
import android.os.Build

import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.jmlogdv.net.LogHeaders
import com.dalvatra.jmlogdv.security.SecurityHelper
import com.dalvatra.jmlogdv.utils.DeviceInfoStore
import com.dalvatra.jmlogdv.utils.RandomUtils

import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 拦截器, 拦截每一次请求, 添加必要参数
 */
class HeaderInterceptor : Interceptor {

    companion object {
        //单例
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HeaderInterceptor()
        }

        /**
         * Returns the lazily created singleton; the SYNCHRONIZED mode ensures it is created only
         * once, even when several callers arrive at the same time.
         */
        @JvmStatic
        fun getInstance() = lazyInstance.value
    }

    //请求头
    private val headers = ConcurrentHashMap<String, String>()

    //应用版本名
    private fun getAppVersion(context: Context): String {
        // Returns an empty string when the package info lookup throws or when versionName is null.
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            pi.versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    //屏幕尺寸
    private var screenResolution: String? = null

    /**
     * 添加签名信息
     */
    private fun addSignedParams(map: MutableMap<String, String>) {
        // The timestamp and nonce change on every call, so every request gets a different
        // signature.
        map[LogHeaders.TIMESTAMP] = System.currentTimeMillis().toString()

        map[LogHeaders.NONCE] = RandomUtils.randomInt(Int.MAX_VALUE).toString()

        map[LogHeaders.NET_TYPE] = NetworkUtils.getNetworkType().name

        //将请求参数进行升序排序
        val tmpMap = TreeMap<String, String>()
        for (key in map.keys) {
            val value = map[key]
            // Empty values are dropped before signing, just as applyHeaders skips them, so the
            // signed set and the sent set stay the same.
            if (!value.isNullOrEmpty()) {
                tmpMap[key] = value
            }
        }

        // The TreeMap keeps keys sorted before joining, so for example b=2 and a=1 become a=1&b=2.
        val toSignString = tmpMap.entries.joinToString("&") { "${it.key}=${it.value}" }

        //签名
        map[LogHeaders.SIGN] = SecurityHelper.getInstance().getCrypto().sign(toSignString, DeviceInfoStore.getInstance().token)
    }

    private fun applyHeaders(builder: Request.Builder, map: Map<String, String?>) {
        for (key in map.keys) {
            val value = map[key]
            if (!value.isNullOrEmpty()) {
                // header() replaces any existing value with the same name instead of adding a
                // second header.
                builder.header(key, value)
            }
        }
    }

    /**
     * Collects the names first and removes them afterwards. The caller's values then override the
     * shared defaults and get signed. If a name appears more than once, headers[name] keeps only
     * the last value.
     */
    private fun moveLogdvHeaders(builder: Request.Builder, headers: Headers, map: MutableMap<String, String>) {
        val headersName = mutableListOf<String>()
        for (name in headers.names()) {
            if (name.startsWith(LogHeaders.HEADER_PREFIX)) {
                headersName.add(name)
            }
        }

        for (name in headersName) {
            builder.removeHeader(name)
            map[name] = headers[name].toString()
        }
    }

    /**
     * 获取非空的请求参数, 即: 没有值的请求参数会被过滤掉
     */
    private fun getNonEmptyHeaders(): MutableMap<String, String> {
        // Builds a fresh copy so that per-request fields and caller headers never touch the shared
        // map.
        val result = LinkedHashMap<String, String>()

        for (key in headers.keys()) {
            val value = headers[key]
            if (!value.isNullOrEmpty()) {
                result[key] = value
            }
        }

        return result
    }

    //拦截器的拦截方法
    override fun intercept(chain: Interceptor.Chain): Response {

        val requestBuilder = chain.request().newBuilder()

        val reqHeaders = getNonEmptyHeaders()

        //拦截用户通过接口传递的参数
        moveLogdvHeaders(requestBuilder, chain.request().headers(), reqHeaders)

        // Must run after the move, so that caller-supplied logdv- headers are part of the signed
        // string.
        addSignedParams(reqHeaders)

        applyHeaders(requestBuilder, reqHeaders)

        return chain.proceed(requestBuilder.build())
    }

    /**
     * 初始化请求头
     */
    fun initHeaders() {
        //初始化Header

        //设备唯一标识
        headers[LogHeaders.ANDROID_ID] = DeviceUtils.getAndroidID()
        //应用ID
        headers[LogHeaders.APP_ID] = DeviceInfoStore.getInstance().channel ?: ""
        //版本号
        headers[LogHeaders.APP_VERSION] = getAppVersion(Utils.getApp())
        //本设备的唯一标识
        headers[LogHeaders.DEVICE_ID] = DeviceInfoStore.getInstance().uuid
        // Values are read from DeviceInfoStore at call time; calling initHeaders again refreshes
        // them.
        headers[LogHeaders.IMEI] = DeviceInfoStore.getInstance().imei
        headers[LogHeaders.MODEL] = Build.MODEL
        headers[LogHeaders.OAID] = DeviceInfoStore.getInstance().oaid
        //手机类型,1-安卓
        headers[LogHeaders.PHONE_TYPE] = "1"
        //分辨率
        headers[LogHeaders.RESOLUTION] = getScreenResolution() ?: ""
        //操作系统版本
        headers[LogHeaders.SYS_VERSION] = Build.VERSION.RELEASE
        //版本号
        headers[LogHeaders.VERSION] = "2.0.0"
    }

    private fun getScreenResolution(): String? {
        // Computes the value once and caches it; for example, 1080 by 2340 gives 1080-2340, and
        // later calls reuse that string.
        if (screenResolution.isNullOrEmpty()) {
            screenResolution = "${ScreenUtils.getAppScreenWidth()}-${ScreenUtils.getAppScreenHeight()}"
        }
        return screenResolution
    }
}
