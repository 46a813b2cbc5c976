/*
 * Holds no state. Its one call removes each key listed in AppViewModel.APP_DETAILS_KEYS from
 * PreferenceStore, one key at a time.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.preferences.PreferenceStore

/**
 * The client profile's owner data: forgets the saved app details. The signed-in customer is the
 * caller's to log out.
 */
class ProfileViewModel : ViewModel() {

    fun clearUserData() {
        AppViewModel.APP_DETAILS_KEYS.forEach { PreferenceStore.remove(it) }
    }
}
