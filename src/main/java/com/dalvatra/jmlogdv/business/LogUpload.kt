/*
 * Contract for uploading log files for a user and task, each batch tagged with an upload type.
 */
package com.dalvatra.jmlogdv.business

import java.io.IOException

interface LogUpload {
    /**
     * The numeric value, not the name, is what DefaultLogUpload and DefaultCrashUpload send as
     * UPLOAD_TYPE.
     */
    enum class LogUploadType(val value: Int) {
        /** 手动 **/
        MANUAL(0),

        /** 即时传 **/
        POST_BACK(1),

        /** 崩溃 **/
        CRASH(2);

    }

    @Throws(IOException::class)
    fun upload(userId: String, taskId: String, type: LogUploadType, paths: Array<String>, callBack: (businessCode: Int,  requestCount: Int, successCount: Int, failureCount: Int) -> Unit)
}
