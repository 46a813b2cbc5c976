/*
 * Resolves one id per device. It uses the platform's ANDROID_ID when that is set; otherwise it
 * generates a random UUID on the first call and saves it in PreferenceStore, so later calls return
 * the same text.
 */
package com.qualaro.robin.kotlin.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import java.util.UUID

/**
 * Identity of this device as the backend knows it.
 */
object DeviceUtils {
    private const val DEVICE_ID_KEY = "DEVICE_ID"

    /** The device's Android id; without one, a random id made once and kept in the preferences. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val stored = PreferenceStore.get(DEVICE_ID_KEY, "").toString()
        if (stored.isNotEmpty()) return stored
        val created = UUID.randomUUID().toString()
        // Saved before returning, so the next call finds it and no second id is made.
        PreferenceStore.put(DEVICE_ID_KEY, created)
        return created
    }
}
