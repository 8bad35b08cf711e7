/*
 * Holds one lazily created, synchronized singleton that exposes a Crypto signer producing
 * HMAC-SHA256 signatures as lowercase hex.
 */
package com.dalvatra.jmlogdv.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 签名工具
 */
class SecurityHelper private constructor() {
    companion object {
        //单例
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SecurityHelper()
        }

        @JvmStatic
        fun getInstance() = lazyInstance.value
    }

    private val crypto = Crypto()

    fun getCrypto() = crypto

    class Crypto {
        /**
         * HMAC-SHA256 of the text with the secret key, as lowercase hex.
         */
        fun sign(text: String, key: String?): String {
            val mac = Mac.getInstance("HmacSHA256")
            // Kotlin's toByteArray encodes both the key and the text as UTF-8.
            mac.init(SecretKeySpec(key.orEmpty().toByteArray(), "HmacSHA256"))
            // Each of the 32 MAC bytes becomes two lowercase hex digits, so the result is 64
            // characters long.
            return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
