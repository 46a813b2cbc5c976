/*
 * One fixed key string, held as a read-only property rather than a function.
 */
package com.qualaro.robin.kotlin.translations

/**
 * Translation keys shared by several screens.
 */
object CommonTranslations {
    val loadingDetailsText = "loading_details_text"
}
