/*
 * Contract for uploading a batch of file paths and reporting counts.
 */
package com.dalvatra.jmlogdv.business

interface BatchUploader {
    fun upload(paths: Array<String>, callBack: (businessCode: Int, requestCount: Int, successCount: Int, failureCount: Int) -> Unit)
}
