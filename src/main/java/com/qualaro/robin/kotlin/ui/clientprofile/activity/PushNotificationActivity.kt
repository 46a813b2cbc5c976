package com.qualaro.robin.kotlin.ui.clientprofile.activity

import androidx.appcompat.app.AppCompatActivity

/** Push notification composer of the store owner. */
class PushNotificationActivity : AppCompatActivity()
