/*
 * Runs a logging SDK whose file storage lives in the native "jmlogdv" library, reached through the
 * external functions at the end of the class. Process-wide state, including the SDKStatus stage,
 * device id, root path and process identity, is kept in DeviceInfoStore. The intended order of
 * calls is init, then enableOnline, then uploads. Every public entry point first checks how far
 * the status has advanced. init sets up native storage and routes ILogger output into it through
 * Log4jLogdvAppender. enableOnline configures HTTP and fetches a client config, which can turn on
 * crash capture and upload crash and log files listed by native code.
 */
package com.dalvatra.jmlogdv

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.Process
import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ProcessUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.jmlogdv.appender.Log4jLogdvAppender
import com.dalvatra.jmlogdv.appender.SocketLogAppender
import com.dalvatra.jmlogdv.business.BatchUploader
import com.dalvatra.jmlogdv.business.DefaultCrashUpload
import com.dalvatra.jmlogdv.business.DefaultLogUpload
import com.dalvatra.jmlogdv.business.JMLogCrashHandler
import com.dalvatra.jmlogdv.business.LogUpload
import com.dalvatra.jmlogdv.callback.ICallback
import com.dalvatra.jmlogdv.enums.BusinessCode
import com.dalvatra.jmlogdv.enums.SDKStatus
import com.dalvatra.jmlogdv.extend.dispatchBusinessCode
import com.dalvatra.jmlogdv.extend.isSuccess
import com.dalvatra.jmlogdv.net.model.ClientConfigRes
import com.dalvatra.jmlogdv.net.model.ResultData
import com.dalvatra.jmlogdv.okhttp.HttpClientManager
import com.dalvatra.jmlogdv.okhttp.ResultResponse
import com.dalvatra.jmlogdv.okhttp.WebUrl
import com.dalvatra.jmlogdv.task.PollTaskBroadcastReceiver
import com.dalvatra.jmlogdv.utils.DeviceIdHelper
import com.dalvatra.jmlogdv.utils.DeviceInfoStore
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.log.Log4jConfigure
import com.dalvatra.jmlogdv.utils.CachePaths
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One instance per process, obtained through getInstance. Stage and device details go to
 * DeviceInfoStore, while file limits and upload helpers are held in fields here.
 */
class JMLogdvManger {

    companion object {
        const val TAG = LogdvConstants.LOG_TAG

        // load the native library
        init {
            // Runs once when the companion is first initialized, so every external function below
            // is bound before any instance exists. If the library is missing, UnsatisfiedLinkError
            // surfaces at the first companion access.
            System.loadLibrary("jmlogdv")
        }

        /**
         * Reaching the instance initializes the companion, which loads the native library before
         * any external method can be called.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            JMLogdvManger()
        }

        /**
         * Lets Java callers write JMLogdvManger.getInstance() without going through Companion.
         */
        @JvmStatic
        fun getInstance() = lazyInstance.value
    }

    /**
     * Copies of the limits last handed to native init; they are assigned before the native call
     * runs.
     */
    private var maxFileSize: Int = 0
    private var countMax: Int = 0
    private var expiryDay: Int = 0

    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never creates more than the core
     * thread, so the maximum of 200 has no effect.
     */
    private val localHandler = ThreadPoolExecutor(1, 200, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), ThreadPoolExecutor.AbortPolicy())

    /**
     * Created on first use by getLogUpload; getCrashUpload does the same for crashUpload.
     */
    private var logUpload: LogUpload? = null

    private var crashUpload: BatchUploader? = null

    /**
     * Besides storing the flag, the setter forwards it to the native debug(Boolean). initILogger
     * reads it for LogCat output, so it only affects that choice if set before init.
     */
    var debug: Boolean = false
        set(value) {
            field = value
            debug(value)
        }

    /**
     * Uses the default size, count and expiry limits from LogdvConstants.
     */
    fun init(context: Application, callback: ICallback) {
        init(context, LogdvConstants.DEFAULT_MAX_FILE_SIZE, LogdvConstants.DEFAULT_COUNT_MAX, LogdvConstants.DEFAULT_EXPIRY_DAY, callback)
    }

    /**
     * Relies on SDKStatus ordering: ONLINE_CONFIGURED also counts as initialized.
     */
    private fun checkInitialized(): Boolean {
        return DeviceInfoStore.getInstance().status >= SDKStatus.INITIALIZED
    }

    /**
     * Marks the status as INITIALIZING, records process details and the device id, and prepares
     * the root directory. It then hands the limits to native init and installs the logger
     * appender, reporting the outcome through callback.
     */
    fun init(context: Application, maxFileSize: Int, countMax: Int, expiryDay: Int, callback: ICallback) {
        // Rejects a call made while another is in progress as well as after success. A failed init
        // resets the status to UNINITIALIZED, so init can be retried.
        if (DeviceInfoStore.getInstance().status >= SDKStatus.INITIALIZING) {
            dispatchBusinessCode(callback, BusinessCode.INIT_DUPLICATE)
            return
        }
        // Set before any work, so a reentrant call made during setup receives INIT_DUPLICATE.
        DeviceInfoStore.getInstance().status = SDKStatus.INITIALIZING
        // Required before Utils.getApp() is used later by enableOnline and crash capture.
        Utils.init(context)
        this.maxFileSize = maxFileSize
        this.countMax = countMax
        this.expiryDay = expiryDay
        // Each native write call carries these values.
        DeviceInfoStore.getInstance().processId = Process.myPid()
        DeviceInfoStore.getInstance().processName = ProcessUtils.getCurrentProcessName()
        // An existing uuid is kept, so the id changes only when none has been stored yet.
        if (DeviceInfoStore.getInstance().uuid.isEmpty()) {
            DeviceInfoStore.getInstance().uuid = DeviceIdHelper.getAndroidIdUuid()
        }

        // 初始化文件路径
        DeviceInfoStore.getInstance().rootPath = CachePaths.getInternalFilesPath(context, LogdvConstants.MANAGER_CLASS_NAME)
        // Makes sure the directory exists before native init receives its path.
        FileUtils.createOrExistsDir(DeviceInfoStore.getInstance().rootPath)
        // 底层初始化文件路径, native 返回 0 表示成功
        val status = init(DeviceInfoStore.getInstance().rootPath, maxFileSize, countMax, expiryDay) == 0

        // Runs whatever the native result, so ILogger is configured even when init reports FAILED.
        initILogger(context)

        if (status) {
            DeviceInfoStore.getInstance().status = SDKStatus.INITIALIZED
            dispatchBusinessCode(callback, BusinessCode.SUCCESS)
        } else {
            DeviceInfoStore.getInstance().status = SDKStatus.UNINITIALIZED
            dispatchBusinessCode(callback, BusinessCode.FAILED)
        }
    }

    private fun checkOnlineConfigured(): Boolean {
        return DeviceInfoStore.getInstance().status >= SDKStatus.ONLINE_CONFIGURED
    }

    /**
     * Stores the credentials, prepares the HTTP client, and moves the status to ONLINE_CONFIGURED.
     */
    fun enableOnline(appId: String, secretKey: String, callback: ICallback) {
        // Any initialized SDK is accepted, so a second call updates appId and secretKey.
        if (!checkInitialized()) {
            dispatchBusinessCode(callback, BusinessCode.NOT_INITIALIZED)
            return
        }
        DeviceInfoStore.getInstance().channel = appId
        DeviceInfoStore.getInstance().token = secretKey
        HttpClientManager.instance.initClient()
        HttpClientManager.instance.resetHeaders()
        // SUCCESS is reported before checkConfig's request completes, so the callback says nothing
        // about the remote config.
        DeviceInfoStore.getInstance().status = SDKStatus.ONLINE_CONFIGURED
        dispatchBusinessCode(callback, BusinessCode.SUCCESS)

        checkConfig()

        // only the main process schedules the polling task
        if (DeviceInfoStore.getInstance().processName == Utils.getApp().packageName) {
            PollTaskBroadcastReceiver.schedule(Utils.getApp())
        }
    }

    /**
     * If the host has not configured ILogger, it is set up with LogCat following debug and no file
     * appender. Otherwise file logging is switched off. In both cases Log4jLogdvAppender is
     * registered under FILE_APPENDER_NAME.
     */
    private fun initILogger(context: Application) {
        if (!ILogger.isConfigured()) {
            val builder = Log4jConfigure.Builder.newBuilder()
            builder.useLogCat(debug).useFileAppender(false)
            ILogger.init(builder)
        } else {
            ILogger.getLogger(TAG).warn("logger library already initialized")
            ILogger.disableLogFile()
        }
        ILogger.customAppender(LogdvConstants.FILE_APPENDER_NAME, Log4jLogdvAppender())
    }

    /**
     * Shuts down localHandler when the collector finalizes the object.
     */
    fun finalize() {
        Log.i(TAG, "finalize GC JMLogdvManger")
        localHandler.shutdown()
    }

    fun getDeviceId() = DeviceInfoStore.getInstance().uuid

    /**
     * Chains init and enableOnline. Their results are only logged, and enableOnline runs only when
     * init succeeds. Returns this so calls can be chained.
     */
    fun register(context: Application, appId: String, secretKey: String, maxFileSize: Int, countMax: Int, expiryDay: Int): JMLogdvManger {
        init(context, maxFileSize, countMax, expiryDay, object : ICallback {
            override fun onCallback(code: Int, msg: String) {
                if (isSuccess(code)) {
                    info(TAG, "SDK初始化成功")
                    enableOnline(appId, secretKey, object:ICallback{
                        override fun onCallback(code: Int, msg: String) {
                            info(TAG, "SDK配置线上功能, code: $code, message: $msg")
                        }
                    })
                }
            }
        })
        return this
    }

    /**
     * Uses the Activity's Application and otherwise behaves like the Application overload.
     */
    fun register(context: Activity, appId: String, secretKey: String, maxFileSize: Int, countMax: Int, expiryDay: Int): JMLogdvManger {
        register(context.application, appId, secretKey, maxFileSize, countMax, expiryDay)
        return this
    }

    /**
     * Like the other level helpers below, replaces a null message with an empty string before
     * passing it to the tag's logger.
     */
    fun debug(tag: String, log: String?) {
        ILogger.getLogger(tag).debug(log ?: "")
    }

    fun debug(tag: String, log: String?, trace: Throwable) {
        ILogger.getLogger(tag).debug(log ?: "", trace)
    }

    fun error(tag: String, log: String?) {
        ILogger.getLogger(tag).error(log ?: "")
    }

    fun error(tag: String, log: String?, trace: Throwable) {
        ILogger.getLogger(tag).error(log ?: "", trace)
    }

    fun info(tag: String, log: String?) {
        ILogger.getLogger(tag).info(log ?: "")
    }

    fun info(tag: String, log: String?, trace: Throwable) {
        ILogger.getLogger(tag).info(log ?: "", trace)
    }

    /**
     * Logs at error level with an empty message, so only the throwable carries content.
     */
    fun printThrowable(tag: String, trace: Throwable) {
        ILogger.getLogger(tag).error("", trace)
    }

    fun warning(tag: String, log: String?) {
        ILogger.getLogger(tag).warn(log ?: "")
    }

    fun warning(tag: String, log: String?, trace: Throwable) {
        ILogger.getLogger(tag).warn(log ?: "", trace)
    }

    /**
     * Does nothing until init succeeds. Thread details and the time are captured on the calling
     * thread before the native write. For example, a call from the UI thread passes isMainThread =
     * true along with the current epoch milliseconds.
     */
    fun writeFile(level: Int, tag: String, content: String) {
        if (!checkInitialized()) {
            return
        }
        val threadName = Thread.currentThread().name
        val threadId = Thread.currentThread().id
        val isMainThread = Looper.getMainLooper() == Looper.myLooper()
        val time = System.currentTimeMillis()
        try {
            // The returned Int is not inspected. Exceptions are swallowed and printed only when
            // debug is on.
            write(level, tag, content, time, DeviceInfoStore.getInstance().processName, DeviceInfoStore.getInstance().processId, threadName, threadId, isMainThread)
        } catch (e: Exception) {
            if (debug) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Passes the text straight to native writeCrash without checking the status.
     */
    internal fun writeCrashContent(errorContent: String) {
        this.writeCrash(errorContent)
    }

    internal fun deleteLog(filePath: String) {
        FileUtils.delete(filePath)
    }

    /**
     * Sends an asynchronous request for the client config. On a success code, crashLog enables
     * crash capture. Crash files are looked for whatever crashLog says; if any exist they are
     * uploaded, and autoCrashLog also triggers a log upload of type CRASH.
     */
    private fun checkConfig() {
        HttpClientManager.instance.rxJava2Api.request(WebUrl.CLIENT_CONFIG, null, object : ResultResponse<ClientConfigRes?>() {
            override fun onResponse(code: Int, message: String, data: ResultData<ClientConfigRes?>?) {
                if (isSuccess(code)) {
                    val result = data!!.result
                    if (result!!.crashLog) {
                        initCrashCapture()
                    }
                    val fileList = crashList()
                    if (fileList.isNotEmpty()) {
                        uploadCrash(fileList)
                        if (result.autoCrashLog) {
                            uploadInternal(uploadType = LogUpload.LogUploadType.CRASH)
                        }
                    }
                }
            }
        })
    }

    /**
     * Collects the paths of regular files directly under rootPath whose names start with
     * CRASH_FILE_PREFIX. If listFiles returns null, as for a missing directory, the result is an
     * empty array.
     */
    private fun crashList(): Array<String> {
        var paths = emptyArray<String>()
        File(DeviceInfoStore.getInstance().rootPath).listFiles()?.forEach {
            if (it.isFile && it.name.startsWith(LogdvConstants.CRASH_FILE_PREFIX)) {
                paths = paths.plus(it.path)
            }
        }
        return paths
    }

    /**
     * Gives the native crash writer a fresh uuid as its key before the handler is installed.
     */
    private fun initCrashCapture() {
        initCrash(DeviceIdHelper.generateUuid())
        JMLogCrashHandler.instance.install(Utils.getApp())
        JMLogdv.info(TAG, "crash capture enabled")
    }

    /**
     * Removing the socket appender first means a repeated call replaces the earlier connection
     * instead of adding a second one. The work runs on an IO thread, and completion is not
     * reported.
     */
    fun attachRemote(host: String, port: Int) {
        if (!checkInitialized()) {
            return
        }
        ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<Unit>() {
            override fun doInBackground() {
                ILogger.removeAppender(LogdvConstants.SOCKET_APPENDER_NAME)
                ILogger.customAppender(LogdvConstants.SOCKET_APPENDER_NAME, SocketLogAppender(host, port).apply { name = LogdvConstants.SOCKET_APPENDER_NAME })
            }

            override fun onSuccess(result: Unit?) {
            }
        })
    }

    /**
     * Unlike attachRemote, this does not check the status.
     */
    fun detachRemote() {
        ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<Unit>() {
            override fun doInBackground() {
                ILogger.removeAppender(LogdvConstants.SOCKET_APPENDER_NAME)
            }

            override fun onSuccess(result: Unit?) {
            }
        })
    }

    /**
     * Creates DefaultCrashUpload once and reuses it for later calls.
     */
    private fun getCrashUpload(): BatchUploader? {
        if (crashUpload == null) {
            crashUpload = DefaultCrashUpload()
        }
        return crashUpload
    }

    private fun getLogUpload(): LogUpload? {
        if (logUpload == null) {
            logUpload = DefaultLogUpload()
        }
        return logUpload
    }

    /**
     * Treats non-positive bounds as open ends. For example, from = -5 becomes 0 and to = 0 becomes
     * Long.MAX_VALUE. The upload is tagged MANUAL with an empty taskId.
     */
    fun upload(userId: String = "", from: Long = 0L, to: Long = Long.MAX_VALUE, callBack: UploadCallBack? = null) {
        uploadInternal(userId, "", if (from <= 0) 0L else from, if (to <= 0) Long.MAX_VALUE else to, LogUpload.LogUploadType.MANUAL, callBack)
    }

    /**
     * Works only once online is configured; before that, callBack is never invoked. writeArchived
     * is called first, then native fileList picks the files within the range. A null list ends the
     * call silently. Otherwise the uploader's counts are logged and SUCCESS is reported whatever
     * those counts are.
     */
    internal fun uploadInternal(userId: String = "", taskId: String = "", from: Long = 0L, to: Long = Long.MAX_VALUE, uploadType: LogUpload.LogUploadType, callBack: UploadCallBack? = null) {
        if (!checkOnlineConfigured()) {
            return
        }
        try {
            writeArchived()
            val fileList = fileList(DeviceInfoStore.getInstance().rootPath, from, to)
            if (fileList != null) {
                for (filePath in fileList) {
                    Log.w("-----------", filePath)
                }

                getLogUpload()?.upload(userId = userId, taskId = taskId, paths = fileList, type = uploadType) { code, total, success, fail ->
                    JMLogdv.info(TAG, "日志记录上传, 总共: $total, 成功: $success, 失败: $fail")
                    callBack?.invoke(BusinessCode.SUCCESS.code, "")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callBack?.invoke(BusinessCode.FAILED.code, e.message ?: BusinessCode.FAILED.message)
        }
    }

    /**
     * Skipped unless online is configured. The result is reported the same way as uploadInternal:
     * the counts are logged and SUCCESS is returned.
     */
    private fun uploadCrash(paths: Array<String>, callBack: UploadCallBack? = null) {
        if (!checkOnlineConfigured()) {
            return
        }
        getCrashUpload()?.upload(paths) { code, total, success, fail ->
            JMLogdv.info(TAG, "崩溃记录上传, 总共: $total, 成功: $success, 失败: $fail")
            callBack?.invoke(BusinessCode.SUCCESS.code, "")
        }
    }

    /**
     * Passes the range from 0 to the current time, which covers every file time up to now.
     */
    fun clean() {
        if (!checkInitialized()) {
            return
        }
        fileListClear(DeviceInfoStore.getInstance().rootPath, 0L, System.currentTimeMillis())
    }

    /**
     * Returns 0 on success, as init checks.
     */
    private external fun init(pathDirs: String, logFileSize: Int, countMax: Int, expiryTime: Int): Int
    private external fun debug(isDebug: Boolean)

    /**
     * May return null, which uploadInternal treats as nothing to upload.
     */
    private external fun fileList(pathDirs: String, startTime: Long, endTime: Long): Array<String>?
    private external fun fileListClear(pathDirs: String, startTime: Long, endTime: Long)

    private external fun parse(dirPath: String, fileName: String): Int

    private external fun getMaxMemLevel(): Long

    private external fun writeCrash(content: String?)
    private external fun initCrash(crashKey: String): Int

    private external fun writeArchived()

    /**
     * The Int result is discarded by writeFile.
     */
    private external fun write(
        logLevel: Int,
        tag: String?,
        log: String?,
        nowTimeMills: Long,
        processName: String?,
        processId: Int,
        threadName: String?,
        threadId: Long,
        isMainThread: Boolean): Int
}
