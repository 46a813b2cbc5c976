/*
 * Lets ViewModelProvider build any view model by reflection. A public constructor that takes a
 * Context receives the factory's context; otherwise the public no-arg constructor is used.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the app's view models: through their (Context) constructor when they have one, else
 * through their no-arg constructor.
 */
class ViewModelFactory(private val context: Context) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return try {
            modelClass.getConstructor(Context::class.java).newInstance(context)
        } catch (e: NoSuchMethodException) {
            // If neither constructor exists, this second lookup throws NoSuchMethodException out
            // of create.
            modelClass.getConstructor().newInstance()
        }
    }
}
