/*
 * Abstract JobIntentService base that declares no members of its own.
 */
package com.dalvatra.jmlogdv.net

import androidx.core.app.JobIntentService

abstract class LogJobIntentService : JobIntentService()
