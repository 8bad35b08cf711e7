/*
 * Uploads ordinary log files for a user and task, one request per path, and reports a batch
 * summary. upload clears its path list and calls uploadFile for each path. uploadFile reads the
 * file's last-modified time and builds parameters from the file name, that time, the upload type,
 * the user id and the task id, then posts the file to UPLOAD_LOG. Per-file results update counters
 * shared by the loop's lambdas. Successful files are deleted through JMLogdvManger, and the
 * caller's callback fires once every path has been counted.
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

internal open class DefaultLogUpload : LogUpload {

    private val uploadPaths= mutableListOf<String>()
    @Throws(IOException::class)
    private fun uploadFile(
        userId: String,
        taskId: String,
        type: LogUpload.LogUploadType,
        path: String,
        callback: (Boolean) -> Unit
    ) {
        // On API 26+ a missing or unreadable file counts as a failed upload; below it,
        // File.lastModified returns 0 and the request itself fails.
        val modifiedTimeDate: Date =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = try {
                    Files.readAttributes(Paths.get(path), BasicFileAttributes::class.java)
                } catch (e: IOException) {
                    callback.invoke(false)
                    return
                }
                Date(attrs.lastModifiedTime().toMillis())
            } else {
                Date(File(path).lastModified())
            }

        // The end time is formatted as underscore-separated fields from year down to milliseconds,
        // in the default locale and time zone.
        val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.getDefault())
        val endDate = simpleDateFormat.format(modifiedTimeDate)

        val params: MutableMap<String, String> = LinkedHashMap()
        // LOG_DATE carries the file's name rather than a formatted time; only LOG_END_DATE is
        // derived from file attributes.
        params.put(LogHeaders.LOG_DATE, File(path).name)
        params.put(LogHeaders.LOG_END_DATE, endDate)
        // The type is sent as its numeric value, so POST_BACK becomes "1".
        params.put(
            LogHeaders.UPLOAD_TYPE,
            type.value.toString()
        )
//        会员账号
        params.put(LogHeaders.UID, userId)
        params.put(LogHeaders.LOG_TASK_ID, taskId)

        val formBody =
            RequestBodyUtil.fromFile(
                path
            )
        // 构建HttpManager实例，并request请求
        HttpClientManager.instance
            .rxJava2Api.requestWithRequestBody(
                WebUrl.UPLOAD_LOG,
                params,
                formBody,
                object : ResultResponse<String>() {
                    override fun onResponse(
                        code: Int,
                        message: String,
                        data: ResultData<String>?
                    ) {
                        // FILE_ALREADY_EXITS is treated like success, so a duplicate upload still
                        // leads to local deletion of the file.
                        var isSuccess = true
                        if (
                            !isSuccess(code)
                            && code != BusinessCode.FILE_ALREADY_EXITS.code
                        ) {
                            isSuccess = false
                            if (JMLogdvManger.getInstance().debug) {
                                val msg = "fail upload $path, code: $code"
                                JMLogdv.info("DefaultLogUpload", msg)
                            }
                        }
                        callback.invoke(isSuccess)
                    }

                }
            )
    }

    /**
     * A missing file is counted as failed, so the counts still reach requestCount.
     */
    @Throws(IOException::class)
    override fun upload(
        userId: String,
        taskId: String,
        type: LogUpload.LogUploadType,
        paths: Array<String>,
        callBack: (businessCode: Int, requestCount: Int, successCount: Int, failureCount: Int) -> Unit
    ) {
        uploadPaths.clear()
        uploadPaths.addAll(paths)

        val requestCount = paths.size
        var successCount = 0
        var failedCount = 0

        // With no paths, the callback gets SUCCESS and zeros immediately; otherwise it would never
        // fire, since completion is only checked inside per-file results.
        if (requestCount<=0){
            callBack.invoke(BusinessCode.SUCCESS.code,0,0,0)
            return
        }

        for (path in paths) {
            uploadFile(userId, taskId, type, path) {
                if (it) {
                    successCount += 1
                    // Deletion happens only for paths counted as success; failed paths are left
                    // for the caller to see in failureCount.
                    JMLogdvManger.getInstance().deleteLog(path)
                } else {
                    failedCount += 1
                }

                // Example: two paths, both accepted, give (SUCCESS, 2, 2, 0) after the second
                // response; failures lower successCount but never change the business code.
                if ((successCount + failedCount) == requestCount) {
                    callBack.invoke(BusinessCode.SUCCESS.code,requestCount,successCount,failedCount)
                }
            }
        }
    }


}
