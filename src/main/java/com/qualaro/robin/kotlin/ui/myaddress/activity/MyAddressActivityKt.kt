package com.qualaro.robin.kotlin.ui.myaddress.activity

import androidx.appcompat.app.AppCompatActivity

/** Address list screen; opened with the "source" extra. */
class MyAddressActivityKt : AppCompatActivity()
