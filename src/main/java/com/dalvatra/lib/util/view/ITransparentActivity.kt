/*
 * Opens an activity whose onCreate and onActivityResult are handled by a delegate the caller
 * supplies. start stores the delegate in a static map under a fresh id and puts that id in the
 * intent; onCreate removes it again, so each delegate serves exactly one launch. If no delegate is
 * found, for example when the activity is recreated with the same intent after the entry is gone,
 * the activity finishes at once.
 */
package com.dalvatra.lib.util.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 透明页面, 把 onCreate 与 onActivityResult 交给 delegate 处理
 */
class ITransparentActivity : Activity() {
    companion object {
        private const val DELEGATE_ID = "delegateId"
        private val delegates = HashMap<Int, TransActivityDelegate>()
        private var nextId = 0

        /**
         * 在 activity 之上打开透明页面
         */
        @JvmStatic
        fun start(activity: Activity, delegate: TransActivityDelegate) {
            val id = synchronized(delegates) {
                // Pre-increment makes ids start at 1, so the default 0 returned for a missing
                // extra never matches an entry.
                delegates[++nextId] = delegate
                nextId
            }
            activity.startActivity(Intent(activity, ITransparentActivity::class.java).putExtra(DELEGATE_ID, id))
        }
    }

    private var delegate: TransActivityDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = synchronized(delegates) { delegates.remove(intent.getIntExtra(DELEGATE_ID, 0)) }
        val delegate = delegate ?: return finish()
        delegate.onCreated(this, savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate?.onActivityResult(this, requestCode, resultCode, data)
    }

    abstract class TransActivityDelegate {
        abstract fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?)

        abstract fun onActivityResult(activity: ITransparentActivity, requestCode: Int, resultCode: Int, data: Intent?)
    }
}
