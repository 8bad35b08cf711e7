/*
 * Contract for fetching a log task id, which the callback delivers, or null when there is none.
 */
package com.dalvatra.jmlogdv.task

/**
 * @Description 取任务请求者
 */
interface TaskRequester {

    fun requestTask(callBack: (taskUuid: Long?) -> Unit)
}
