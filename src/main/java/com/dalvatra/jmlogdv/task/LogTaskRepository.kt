/*
 * Asks the server for the next log task through the shared RxJava2 API and passes its id to the
 * caller. The callback receives the task id on a success code and null on any other code; callers
 * treat both null and 0 as no task.
 */
package com.dalvatra.jmlogdv.task

import com.dalvatra.jmlogdv.extend.isSuccess
import com.dalvatra.jmlogdv.net.LogTaskRes
import com.dalvatra.jmlogdv.net.model.ResultData
import com.dalvatra.jmlogdv.okhttp.HttpClientManager
import com.dalvatra.jmlogdv.okhttp.ResultResponse
import com.dalvatra.jmlogdv.okhttp.WebUrl

object LogTaskRepository : TaskRequester {
    override fun requestTask(callBack: (Long?) -> Unit) {
        val rxJava2Api = HttpClientManager.instance.rxJava2Api
        rxJava2Api.request(
                WebUrl.TASK,
                null,
                object : ResultResponse<LogTaskRes>() {
                    override fun onResponse(code: Int, message: String, data: ResultData<LogTaskRes>?) {
                        if (isSuccess(code)) {
                            // A success code is expected to come with both data and its result
                            // present.
                            callBack(data!!.result!!.logTaskId)
                        } else {
                            callBack(null)
                        }
                    }
                })
    }
}
