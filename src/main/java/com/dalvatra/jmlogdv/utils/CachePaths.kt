/*
 * Builds directory path strings for the app's storage and creates directories and files under
 * them. When the SD card is reported enabled it uses the app-specific external dirs, otherwise the
 * internal cache or files dirs; external lookups also fall back to internal when the system
 * returns no dir. Every non-empty path it returns ends with a separator, so callers can append
 * names directly.
 */
package com.dalvatra.jmlogdv.utils

import android.content.Context
import com.blankj.utilcode.util.SDCardUtils
import com.blankj.utilcode.util.Utils
import java.io.File

object CachePaths {
    /**
     * Takes the external branch only if the SD card is enabled; even then it can end up internal,
     * because externalCacheRoot falls back when externalCacheDir is null.
     */
    val rootPath: String
        get() = if (SDCardUtils.isSDCardEnableByEnvironment()) {
            externalCacheRoot
        } else {
            internalRootPath
        }

    /**
     * Uses the files dirs rather than the cache dirs, for example dirName "logs" gives
     * ".../files/logs/".
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun getStoragePath(context: Context?, dirName: String?): String{
        return if (SDCardUtils.isSDCardEnableByEnvironment()) {
            getExternalFilesPath(context, dirName)
        } else {
            getInternalFilesPath(context, dirName)
        }
    }

    /**
     * Both use the application context from Utils.getApp(), so callers need no Context.
     */
    fun getExternalPath(dirName: String?) = getExternalFilesPath(Utils.getApp(), dirName)

    fun getInternalPath(dirName: String?) = getInternalFilesPath(Utils.getApp(), dirName)

    /**
     * Returns the File even if mkdirs fails.
     */
    @Suppress("unused")
    fun ensureDir(dirName: String?): File {
        val dirFile = File(getStoragePath(dirName))
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
        return dirFile
    }

    /**
     * Returns null only when createNewFile throws; an existing file is returned untouched.
     */
    fun ensureFile(dirName: String?, fileName: String?): File? {
        ensureDir(dirName)
        val file = File(getStoragePath(dirName), fileName)
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: Exception) {
                return null
            }
        }
        return file
    }

    /**
     * Takes a full path and creates missing parent dirs first; a path with no parent skips that
     * step.
     */
    fun ensureFile(filePath: String?): File? {
        val file = File(filePath)
        if (!file.exists()) {
            try {
                file.parentFile?.mkdirs()
                file.createNewFile()
            } catch (e: Exception) {
                return null
            }
        }
        return file
    }

    val externalCacheRoot: String
        get() {
            val externalRootDir = Utils.getApp().externalCacheDir
            if (externalRootDir != null) {
                return externalRootDir.absolutePath + File.separator
            }
            return internalRootPath
        }

    /**
     * A null context or null external dir falls back to getInternalPath, which uses the
     * application context rather than the one passed in.
     */
    fun getExternalFilesPath(context: Context?, dirName: String?): String {
        val externalRootDir = context?.getExternalFilesDir(null)
        return if (externalRootDir != null) {
            if (dirName != null) {
                "${externalRootDir.absolutePath}${File.separator}$dirName${File.separator}"
            } else {
                "${externalRootDir.absolutePath}${File.separator}"
            }
        } else {
            getInternalPath(dirName)
        }
    }

    val internalRootPath: String
        get() = getAppCachePath(Utils.getApp())

    fun getAppCachePath(context: Context): String{
        return "${context.cacheDir.absolutePath}${File.separator}"
    }

    /**
     * A null context yields "", not a path with a separator.
     */
    fun getInternalFilesPath(context: Context?, dirName: String?): String {
        return if (context != null) {
            if (dirName != null) {
                "${context.filesDir.absolutePath}${File.separator}$dirName${File.separator}"
            } else {
                "${context.filesDir.absolutePath}${File.separator}"
            }
        } else {
            ""
        }
    }

    fun getStoragePath(dirName: String?): String {
        return getStoragePath(Utils.getApp(), dirName)
    }
}
