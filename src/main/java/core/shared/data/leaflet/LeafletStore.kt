/*
 * Collects the leaflet values as strings. The device id and session token are read from and
 * written to PreferenceStore under fixed keys, with an empty default when nothing is stored. User
 * id, zipcode and city come from UserManager's current user and its default address, and are empty
 * when there is no user or no value. The device type is the constant "android".
 */
package core.shared.data.leaflet

import android.content.Context
import app.core.model.UserManager
import com.qualaro.robin.kotlin.preferences.PreferenceStore

/**
 * Price-testing ("leaflet") values of this device: the registered device id and session token
 * are stored; the customer values come from the signed-in user.
 */
object LeafletStore {

    private const val DEVICE_ID = "LEAFLET_DEVICE_ID"
    private const val SESSION_TOKEN = "LEAFLET_SESSION_TOKEN"
    private const val DEVICE_TYPE = "android"

    fun getLeafletDeviceId(context: Context?): String = PreferenceStore.get(DEVICE_ID, "").toString()

    fun setLeafletDeviceId(context: Context?, deviceId: String) = PreferenceStore.put(DEVICE_ID, deviceId)

    fun getLeafletSessionToken(context: Context?): String = PreferenceStore.get(SESSION_TOKEN, "").toString()

    fun setLeafletSessionToken(context: Context?, token: String) = PreferenceStore.put(SESSION_TOKEN, token)

    fun getLeafletUserId(context: Context?): String = UserManager.getCurrentUser()?.id ?: ""

    fun getLeafletDeviceType(context: Context?): String = DEVICE_TYPE

    fun getLeafletZipcode(context: Context?): String =
        UserManager.getCurrentUser()?.defaultAddress?.zipcode ?: ""

    fun getLeafletCity(context: Context?): String =
        UserManager.getCurrentUser()?.defaultAddress?.city ?: ""
}
