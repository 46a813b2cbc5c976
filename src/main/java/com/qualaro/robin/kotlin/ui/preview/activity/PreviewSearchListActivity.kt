package com.qualaro.robin.kotlin.ui.preview.activity

import androidx.appcompat.app.AppCompatActivity

/** App search list of the developer mode. */
class PreviewSearchListActivity : AppCompatActivity()
