package com.dalvatra.jmlogdv.utils

import android.content.Context
import java.security.SecureRandom

/**
 * 随机数工具. The seeds stay the same for one install, so ids salted with them are stable.
 */
object RandomUtils {
    private const val SEED_KEY = "randomSeed"

    private val random = SecureRandom()

    fun randomInt(bound: Int) = random.nextInt(bound)

    /**
     * A random seed made on first use and kept in the SDK's preferences.
     */
    fun getRandomSeed(): Long {
        val sp = DeviceInfoStore.getInstance().globalSP
        if (!sp.contains(SEED_KEY)) {
            sp.put(SEED_KEY, random.nextLong())
        }
        return sp.getLong(SEED_KEY)
    }

    /**
     * The time the app was installed.
     */
    fun getRandomSeed(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }
}
