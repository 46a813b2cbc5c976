package com.qualaro.robin.kotlin.ui.preview.activity

import androidx.appcompat.app.AppCompatActivity

/** Preview screen of the store owner app. */
class PreviewActivityKt : AppCompatActivity()
