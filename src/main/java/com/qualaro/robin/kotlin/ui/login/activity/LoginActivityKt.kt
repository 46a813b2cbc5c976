/*
 * Hosts the login fragment full-screen, passing the intent's "source" extra through unchanged
 * (null when absent) with fixed second and third arguments. commitNow attaches the fragment before
 * onCreate returns.
 */
package com.qualaro.robin.kotlin.ui.login.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.kotlin.ui.login.fragment.LoginFragmentKt

/** Login screen as an activity; the cart opens it with the "source" extra "cart". */
class LoginActivityKt : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, LoginFragmentKt.newInstance(intent.getStringExtra("source"), null, false))
            .commitNow()
    }
}
