/*
 * Fills the activity's content area with a new profile fragment. commitNow attaches it before
 * onCreate returns, and on recreation it replaces the fragment restored from saved state.
 */
package com.qualaro.robin.kotlin.ui.clientprofile.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.kotlin.ui.clientprofile.fragment.ClientProfileFragmentKt

/** The store owner's profile of one app; started with the "APP_ID" extra. */
class ClientProfileActivityKt : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, ClientProfileFragmentKt())
            .commitNow()
    }
}
