/*
 * Picks a file through a caller-supplied intent and reports the chosen Uri or an error code to the
 * callback. start opens a transparent page over the current top activity, onCreated launches the
 * picker with request code 1679, and onActivityResult closes the page before dispatching.
 */
package com.dalvatra.voyage.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.blankj.utilcode.util.ActivityUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.extend.dispatchResult

class ShareFilePick(private val intent: Intent, private val callback: ICallback<Uri>) : ITransparentActivity.TransActivityDelegate() {

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        // These flags keep the transparent window from taking touch events while the picker is
        // shown.
        activity.window.addFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        activity.startActivityForResult(intent, 1679)
    }

    override fun onActivityResult(
        activity: ITransparentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The page is finished before any branch, so it closes on every outcome, including the
        // silent return below.
        activity.finish()
        // A different request code or any result other than OK, such as a cancel, is reported as
        // RETURN_DATA_ERROR.
        if (requestCode != 1679 || resultCode != Activity.RESULT_OK) {
            ILogger.getLogger("VOYAGE").warn("select share file failed")
            callback.dispatchResult(BusinessCode.RETURN_DATA_ERROR)
            return
        }

        // 选择成功但未返回文件时不回调
        val uri = data?.data ?: return

        ILogger.getLogger("VOYAGE").info("select share file success: $uri")
        callback.dispatchResult(BusinessCode.SUCCESS, uri)
    }

    companion object {
        /**
         * 在顶层 Activity 上启动透明页面以选择分享文件
         */
        fun start(intent: Intent, callback: ICallback<Uri>) {
            val context: Activity = ActivityUtils.getTopActivity()
            val activityDelegate = ShareFilePick(intent, callback)
            ITransparentActivity.start(context, activityDelegate)
        }
    }
}
