/*
 * Success closes this screen behind the home screen. A failure with the offline message shows a
 * dialog whose retry runs the whole request again. Any other failure shows its message as a toast
 * and leaves the user on this screen.
 */
package com.qualaro.robin.kotlin.ui.splash.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.core.model.Constants
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.data.viewmodel.AppViewModel
import com.qualaro.robin.kotlin.utils.ActivityNavigator

/**
 * The launcher: loads the app's configuration (the app id comes from the "APP_ID" extra, else the
 * setting), then opens the home screen.
 */
class SplashActivityKt : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent or empty extra keeps the current Constants.APP_ID.
        intent.getStringExtra("APP_ID")?.takeIf { it.isNotEmpty() }?.let { Constants.APP_ID = it }
        loadConfiguration()
    }

    private fun loadConfiguration() {
        ViewModelProvider(this, ViewModelFactory(this)).get(AppViewModel::class.java)
            .getAppConfig(Constants.APP_ID, {
                startActivity(Intent(this, HomeActivity::class.java))
                // Finishing keeps the splash off the back stack.
                finish()
            }, { message ->
                if (message == "NO INTERNET CONNECTION") {
                    // Each retry calls this method again, so it makes a fresh request for the same
                    // id.
                    ActivityNavigator.showNoInternetDialog(this) { loadConfiguration() }
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            })
    }
}
