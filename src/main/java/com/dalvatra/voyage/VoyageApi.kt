package com.dalvatra.voyage

import android.app.Application
import com.blankj.utilcode.util.Utils

/**
 * Voyage 入口, 在 Application.onCreate 中启动
 */
class VoyageApi {
    companion object {
        //单例
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            VoyageApi()
        }

        @JvmStatic
        fun getInstance() = lazyInstance.value
    }

    /**
     * Utils keeps the application and tracks its activities, so ActivityUtils.getTopActivity()
     * finds the top one for the pickers and the sign-in.
     */
    fun onApplicationCreate(app: Application) {
        Utils.init(app)
    }
}
