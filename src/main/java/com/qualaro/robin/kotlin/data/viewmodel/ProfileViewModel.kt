package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import app.core.model.UserManager
import com.qualaro.robin.kotlin.preferences.PreferenceStore

/**
 * The client profile's session: forgets the signed-in customer and the saved app details.
 */
class ProfileViewModel : ViewModel() {

    fun clearUserData() {
        UserManager.logoutUser()
        AppViewModel.APP_DETAILS_KEYS.forEach { PreferenceStore.remove(it) }
    }
}
