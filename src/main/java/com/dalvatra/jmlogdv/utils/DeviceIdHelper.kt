/*
 * Derives a device ID and saves it to DeviceInfoStore.uuid, which persists it. Order of
 * preference: a hash of a usable IMEI, then a hash built from the OAID, then a hash of a UUID made
 * from the Android ID.
 */
package com.dalvatra.jmlogdv.utils

import android.text.TextUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.jmlogdv.extend.md5Hex
import java.util.UUID

object DeviceIdHelper {

    /**
     * Matches strings made only of '0', ',' and '-', such as "000000000000000", so placeholder
     * IMEIs count as unusable.
     */
    private const val EMPTY_UUID_REGEX = "^[0,-]*$"

    fun generateUuid(): String {
        return UUID.randomUUID().toString().md5Hex()
    }

    fun initDeviceUuid(imei: String?, oaid: String?) {
        var deviceId = ""
        // 优先用 imei 和 oaid 生成设备ID
        var imeiMD5 = ""
        if (isUsable(imei)) {
            imeiMD5 = imei!!.md5Hex()
        }

        var oaidMD5 = ""
        if (!TextUtils.isEmpty(oaid)) {
            // The OAID is hashed together with both RandomUtils seeds, not on its own.
            oaidMD5 = (oaid + RandomUtils.getRandomSeed() + RandomUtils.getRandomSeed(Utils.getApp())).md5Hex()
        }

        if (!TextUtils.isEmpty(imeiMD5)) {
            deviceId = imeiMD5
        } else if (!TextUtils.isEmpty(oaidMD5)) {
            deviceId = oaidMD5
        } else {
            // 最后获取 androidID 生成
            deviceId = getAndroidIdUuid()
        }
        DeviceInfoStore.getInstance().uuid = deviceId
    }

    fun isUsable(imei: String?): Boolean {
        return !TextUtils.isEmpty(imei) and !RegexUtils.isMatch(EMPTY_UUID_REGEX, imei)
    }

    /**
     * An empty Android ID gives a random UUID, so the result then differs per call; otherwise
     * nameUUIDFromBytes gives the same UUID for the same ID.
     */
    fun getAndroidIdUuid(): String {
        val androidID = DeviceUtils.getAndroidID()
        val uuid = if (TextUtils.isEmpty(androidID))
            UUID.randomUUID()
        else
            UUID.nameUUIDFromBytes(androidID.toByteArray(Charsets.UTF_8))
        return uuid.toString().md5Hex()
    }
}
