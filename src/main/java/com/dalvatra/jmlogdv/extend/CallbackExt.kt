/*
 * Forwards a BusinessCode's numeric code and message to an ICallback, so callers need not unpack
 * the enum themselves.
 */
package com.dalvatra.jmlogdv.extend

import com.dalvatra.jmlogdv.callback.ICallback
import com.dalvatra.jmlogdv.enums.BusinessCode

/**
 * 将返回码从ICallback中派发返回码
 */
fun dispatchBusinessCode(callback: ICallback, businessCode: BusinessCode) {
    callback.onCallback(businessCode.code, businessCode.message)
}
