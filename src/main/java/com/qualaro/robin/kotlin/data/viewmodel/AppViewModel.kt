/*
 * Wraps ApiClient GETs in lambda callbacks and routes the answers. The config answer is split into
 * sections that overwrite public static fields of AppConfig, Constants and CurrencyConverter by
 * reflection, or replace the translation table and default pages. The details answer becomes a
 * list of AppModel that the caller picks from and passes to saveAppDetails. The view model itself
 * holds no state, so every effect lives in those static fields or in PreferenceStore. Unknown or
 * mistyped config keys are logged and skipped without stopping the rest.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.logic.CurrencyConverter
import app.core.model.AppConfig
import app.core.model.Constants
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.network.model.AppModel
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.ResponseCallback
import com.qualaro.utils.TranslationUtils
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Loads an app's configuration and its owner's app details from the backend, applies the
 * configuration to AppConfig, Constants and the translation table, and keeps the details in the
 * preferences the client profile screen reads.
 */
class AppViewModel(context: Context) : ViewModel() {

    /** Fetches the app's configuration and applies it; onSuccess runs once it is applied. */
    fun getAppConfig(appId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        get("/v1/app/config?appId=" + Uri.encode(appId), { response ->
            applyConfig(response.optJSONObject("config") ?: response)
            // onSuccess runs only after applyConfig returns, so code there sees the new values.
            // Sections may sit under "config" or at top level, because a missing config object
            // falls back to the whole answer.
            onSuccess()
        }, onError)
    }

    /** Fetches the app details; an answer without any app is an error. */
    fun getAppDetails(
        appId: String,
        onSuccess: (MutableLiveData<List<AppModel>>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        get("/v1/app/details?appId=" + Uri.encode(appId), { response ->
            val data = response.optJSONArray("data")
            // A missing data array gives length 0, so data!! is reached only when data exists, and
            // non-object entries are dropped; {"data":[{"name":"A"}, 5]} gives one AppModel.
            val apps = (0 until (data?.length() ?: 0)).mapNotNull { data!!.optJSONObject(it) }.map { AppModel.fromJson(it) }
            if (apps.isEmpty()) onError(Throwable("No app details for $appId")) else onSuccess(MutableLiveData(apps))
        }, { onError(Throwable(it)) })
    }

    /**
     * Writes exactly the keys listed in APP_DETAILS_KEYS, so a key changed here must change there
     * too.
     */
    fun saveAppDetails(app: AppModel) {
        PreferenceStore.put("APP NAME", app.name)
        // APP ID takes the current Constants.APP_ID rather than a field of app.
        PreferenceStore.put("APP ID", Constants.APP_ID)
        PreferenceStore.put("DESC", app.desc)
        PreferenceStore.put("CUSTOMER NAME", app.customer_name)
        PreferenceStore.put("EMAIL", app.email)
        PreferenceStore.put("WEBSITE", app.website)
        PreferenceStore.put("LOGO", app.logo)
        PreferenceStore.put("APCP_ID", app.apcp_id)
        PreferenceStore.put("PLAY STORE LINK", app.play_store_link)
    }

    /** Tells the backend which owner profile this device shows; the answer is only logged. */
    fun syncClientProfile(apcpId: String, email: String) {
        val body = JSONObject().put("apcpId", apcpId).put("email", email)
        ApiClient.post("/v1/app/client-profile", body, object : ResponseCallback<JSONObject> {
            override fun onSuccess(response: JSONObject) {
                Log.d(TAG, "Client profile synced: $response")
            }

            override fun onError(message: String) {
                // Failures are only logged as warnings, and the caller gets no signal.
                MyApplicationKt.logException(Exception(message), false)
            }
        })
    }

    /**
     * Adapts ApiClient's callback object to the two lambdas used by getAppConfig and
     * getAppDetails.
     */
    private fun get(path: String, onJson: (JSONObject) -> Unit, onFailure: (String) -> Unit) {
        ApiClient.get(path, object : ResponseCallback<JSONObject> {
            override fun onSuccess(response: JSONObject) = onJson(response)
            override fun onError(message: String) = onFailure(message)
        })
    }

    /**
     * Each section is optional, and an absent one leaves its target unchanged, so a partial config
     * only changes what it names.
     */
    private fun applyConfig(config: JSONObject) {
        config.optJSONObject("app_config")?.let { setStaticFields(AppConfig::class.java, it) }
        config.optJSONObject("constants")?.let { setStaticFields(Constants::class.java, it) }
        config.optJSONObject("currency")?.let { setStaticFields(CurrencyConverter::class.java, it) }
        config.optJSONObject("translations")?.let { TranslationUtils.setTranslations(it) }
        // pages replaces DEFAULT_PAGES_JSON as a whole object, unlike the field-by-field sections
        // above.
        config.optJSONObject("pages")?.let { Constants.DEFAULT_PAGES_JSON = it }
    }

    /** Sets each public static field named by a key, read as the field's type; other keys are logged. */
    private fun setStaticFields(target: Class<*>, values: JSONObject) {
        // Each key is handled on its own, so one bad key is logged and the loop goes on.
        for (key in values.keys()) {
            try {
                // getField finds only public fields, inherited ones included; a key with no such
                // field throws NoSuchFieldException and is logged.
                val field = target.getField(key)
                // set(null, ...) needs a static field, and final fields are refused here.
                if (!Modifier.isStatic(field.modifiers) || Modifier.isFinal(field.modifiers)) {
                    throw IllegalArgumentException("${target.simpleName}.$key is not settable")
                }
                // Both primitive and boxed classes are matched, since a static may be declared
                // either way. getBoolean accepts the string "true" and getInt turns "12" into 12,
                // but a value that cannot convert throws and is logged.
                val value: Any = when (field.type) {
                    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> values.getBoolean(key)
                    Int::class.javaPrimitiveType, Int::class.javaObjectType -> values.getInt(key)
                    // Floats are read as double and narrowed, so 0.1 becomes the nearest float.
                    Float::class.javaPrimitiveType, Float::class.javaObjectType -> values.getDouble(key).toFloat()
                    String::class.java -> values.getString(key)
                    JSONObject::class.java -> values.getJSONObject(key)
                    else -> throw IllegalArgumentException("${target.simpleName}.$key has unsupported type ${field.type}")
                }
                field.set(null, value)
            } catch (e: Exception) {
                MyApplicationKt.logException(e, false)
            }
        }
    }

    companion object {
        private const val TAG = "AppViewModel"

        /** The preference keys saveAppDetails writes. */
        val APP_DETAILS_KEYS = listOf(
            "APP NAME", "APP ID", "DESC", "CUSTOMER NAME", "EMAIL", "WEBSITE", "LOGO", "APCP_ID", "PLAY STORE LINK"
        )
    }
}
