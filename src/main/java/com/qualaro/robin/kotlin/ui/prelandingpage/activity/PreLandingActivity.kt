package com.qualaro.robin.kotlin.ui.prelandingpage.activity

import androidx.appcompat.app.AppCompatActivity

/** Onboarding screen shown before the home screen. */
class PreLandingActivity : AppCompatActivity()
