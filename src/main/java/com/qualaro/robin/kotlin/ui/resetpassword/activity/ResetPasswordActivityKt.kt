package com.qualaro.robin.kotlin.ui.resetpassword.activity

import androidx.appcompat.app.AppCompatActivity

/** Reset password screen; opened with the "source" extra. */
class ResetPasswordActivityKt : AppCompatActivity()
