package com.qualaro.robin.kotlin.ui.appanalytics.activity

import androidx.appcompat.app.AppCompatActivity

/** App analytics screen of the store owner. */
class AppAnalyticsActivityKt : AppCompatActivity()
