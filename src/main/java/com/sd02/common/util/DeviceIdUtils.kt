/*
 * Returns a device id: the platform's ANDROID_ID when it is not blank, otherwise one random id
 * made on first need and kept in MMKV's default store.
 */
package com.sd02.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.tencent.mmkv.MMKV
import java.util.UUID

object DeviceIdUtils {

    private const val KEY_DEVICE_UUID = "device_uuid"

    /** ANDROID_ID; without one, a random UUID made once and then kept in MMKV. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) {
            return androidId
        }
        val mmkv = MMKV.defaultMMKV()
        mmkv.getString(KEY_DEVICE_UUID, null)?.let { return it }
        // With the hyphens removed this is 32 hex characters; it is saved before returning, so
        // later calls read it back above.
        val uuid = UUID.randomUUID().toString().replace("-", "")
        mmkv.putString(KEY_DEVICE_UUID, uuid)
        return uuid
    }
}
