/*
 * Each function returns one fixed key string, the same on every call, with no lookup here. The
 * keys cover sign-in errors and help links, registration, the logout warning, rewards, the order
 * list with its date, total, id and status labels, and addresses.
 */
package com.qualaro.robin.kotlin.translation

/**
 * Translation keys of the sign-in and account screens.
 */
object TranslationKeys {
    fun facebookNotAvailable() = "facebook_not_available"
    fun loginLimitExceeded() = "login_limit_exceeded"
    fun loginWithFacebookLabel() = "login_with_facebook_label"
    fun invalidCredentials() = "invalid_credentials"
    fun havingTroubleText() = "having_trouble_text"
    fun resetPasswordText() = "reset_password_text"
    fun registerHintLabel() = "register_hint_label"
    fun registerText() = "register_text"
    fun logoutWarningMessage() = "logout_warning_message"
    fun myRewardsTitle() = "my_rewards_title"
    fun myOrdersTitle() = "my_orders_title"
    fun labelDate() = "label_date"
    fun labelTotal() = "label_total"
    fun orderIdLabel() = "order_id_label"
    fun orderStatusLabel() = "order_status_label"
    fun myAddressLabel() = "my_address_label"
}
