/*
 * Two fixed key strings, returned unchanged on every call.
 */
package com.qualaro.robin.kotlin.translation

/**
 * Translation keys of the sign-in form's checks and its button.
 */
object ValidationMessages {
    fun invalidEmail() = "invalid_email"
    fun loginTitle() = "login_title"
}
