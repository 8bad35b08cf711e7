/*
 * Uploads crash files, one request per path, and reports a batch summary. upload resets its path
 * list, then calls uploadCrashFile for each path. uploadCrashFile reads the file's creation and
 * modification times and sends them as LOG_DATE and LOG_END_DATE, tags the request as CRASH and
 * posts the file to UPLOAD_CRASH_LOG. Each per-file result updates two counters shared by the
 * loop's lambdas. Successful files are deleted through JMLogdvManger, and the caller's callback
 * fires once the counters add up to the number of paths.
 */
package com.dalvatra.jmlogdv.business

import android.os.Build
import com.dalvatra.jmlogdv.JMLogdv
import com.dalvatra.jmlogdv.JMLogdvManger
import com.dalvatra.jmlogdv.enums.BusinessCode
import com.dalvatra.jmlogdv.extend.isSuccess
import com.dalvatra.jmlogdv.net.LogHeaders
import com.dalvatra.jmlogdv.net.model.ResultData
import com.dalvatra.jmlogdv.okhttp.HttpClientManager
import com.dalvatra.jmlogdv.okhttp.RequestBodyUtil
import com.dalvatra.jmlogdv.okhttp.ResultResponse
import com.dalvatra.jmlogdv.okhttp.WebUrl
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal open class DefaultCrashUpload : BatchUploader {

    private val uploadPaths= mutableListOf<String>()
    /**
     * Reports false when the file attributes cannot be read; otherwise it reports what onResponse
     * decides from the server code.
     */
    private fun uploadCrashFile(path: String, callback: (isSuccess: Boolean) -> Unit) {

        val createTimeDate: Date
        val modifiedTimeDate: Date
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = try {
                Files.readAttributes(Paths.get(path), BasicFileAttributes::class.java)
            } catch (e: IOException) {
                // A missing or unreadable file counts as a failed upload.
                callback.invoke(false)
                return
            }
            createTimeDate = Date(attrs.creationTime().toMillis())
            modifiedTimeDate = Date(attrs.lastModifiedTime().toMillis())
        } else {
            // java.io.File offers no creation time, so below API 26 the start date is the epoch,
            // formatted in the default time zone.
            createTimeDate = Date(0)
            modifiedTimeDate = Date(File(path).lastModified())
        }

        // Both times become underscore-separated fields from year down to milliseconds, with no
        // spaces or colons.
        val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.getDefault())
        val startDate = simpleDateFormat.format(createTimeDate)
        val endDate = simpleDateFormat.format(modifiedTimeDate)

        // LinkedHashMap keeps the parameters in insertion order.
        val params: MutableMap<String, String> = LinkedHashMap()
        params.put(LogHeaders.LOG_DATE, startDate)
        params.put(LogHeaders.LOG_END_DATE, endDate)
        params.put(
            LogHeaders.UPLOAD_TYPE,
            LogUpload.LogUploadType.CRASH.value.toString()
        )

        val formBody =
            RequestBodyUtil.fromFile(
                path
            )
        // 构建HttpManager实例，并request请求
        HttpClientManager.instance
            .rxJava2Api.requestWithRequestBody(
                WebUrl.UPLOAD_CRASH_LOG,
                params,
                formBody,
                object : ResultResponse<String>() {
                    override fun onResponse(
                        code: Int,
                        message: String,
                        data: ResultData<String>?
                    ) {

                        // A code rejected by isSuccess still counts as success when it is
                        // FILE_ALREADY_EXITS, so a file the server already holds is treated as
                        // uploaded and deleted locally.
                        var isSuccess = true
                        if (
                            !isSuccess(code)
                            && code != BusinessCode.FILE_ALREADY_EXITS.code
                        ) {
                            isSuccess = false
                            if (JMLogdvManger.getInstance().debug) {
                                val msg = "fail upload $path, code: $code"
                                JMLogdv.info("DefaultCrashUpload", msg)
                            }
                        }
                        callback.invoke(isSuccess)
                    }

                }
            )
    }

    override fun upload(
        paths: Array<String>,
        callBack: (businessCode: Int, requestCount: Int, successCount: Int, failureCount: Int) -> Unit
    ) {
        uploadPaths.clear()
        uploadPaths.addAll(paths)

        val requestCount = paths.size
        var successCount = 0
        var failedCount = 0

        // An empty array reports SUCCESS with zero counts at once, because completion is only
        // checked inside per-file results and would never be reached.
        if (requestCount<=0){
            callBack.invoke(BusinessCode.SUCCESS.code,0,0,0)
            return
        }

        for (path in paths) {
            uploadCrashFile(path) {
                if (it) {
                    successCount += 1
                    // Only paths counted as success are passed to deleteLog.
                    JMLogdvManger.getInstance().deleteLog(path)
                } else {
                    failedCount += 1
                }
                // Example: three paths with two successes and one failure give (SUCCESS, 3, 2, 1)
                // after the third result; the business code stays SUCCESS even when every file
                // fails.
                if ((successCount + failedCount) == requestCount) {
                    callBack.invoke(BusinessCode.SUCCESS.code,requestCount,successCount,failedCount)
                }
            }
        }
    }
}
