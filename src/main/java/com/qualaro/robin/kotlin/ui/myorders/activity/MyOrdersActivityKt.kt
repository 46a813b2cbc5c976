package com.qualaro.robin.kotlin.ui.myorders.activity

import androidx.appcompat.app.AppCompatActivity

/** Order list screen. */
class MyOrdersActivityKt : AppCompatActivity()
