/*
 * Each function returns its fixed key string, unchanged on every call; nothing is stored or looked
 * up here.
 */
package com.qualaro.robin.kotlin.translation

/**
 * Translation keys of the sign-in form's labels and prompts.
 */
object LoginMessages {
    fun emailHint() = "email_hint"
    fun passwordHint() = "password_hint"
    fun checkoutAsGuest() = "checkout_as_guest"
    fun enterEmail() = "enter_email"
    fun enterPassword() = "enter_password"
}
