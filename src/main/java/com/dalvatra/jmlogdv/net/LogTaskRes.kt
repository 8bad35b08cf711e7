/*
 * Serializable holder of a nullable task id that outside code can read but not set.
 */
package com.dalvatra.jmlogdv.net

import java.io.Serializable

class LogTaskRes : Serializable {
    var logTaskId: Long? = null
        private set
}
