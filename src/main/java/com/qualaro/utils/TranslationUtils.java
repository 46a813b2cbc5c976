/*
 * Keeps the shop's translation table in a static JSON object that is replaced as a whole by
 * setTranslations. It also resolves texts from that table with fallbacks, and falls back to the
 * device locale for the language and country codes.
 */
package com.qualaro.utils;

import app.core.model.Constants;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The shop's translation table (key to text, from the app configuration) and the language and
 * country the texts are for.
 */
public class TranslationUtils {
    /**
     * Never null: both the initial value and setTranslations guarantee an object.
     */
    private static JSONObject table = new JSONObject();

    public static void setTranslations(JSONObject translations) {
        // A null table resets to empty, so later lookups return their fallbacks.
        table = translations == null ? new JSONObject() : translations;
    }

    /** The table's text for the key, or the fallback when the table has none. */
    public static String getText(String key, String fallback) {
        String text = getRawText(key);
        // A key mapped to an empty string also falls back, because "" is indistinguishable from
        // "missing" here.
        if (!text.isEmpty()) {
            return text;
        }
        return fallback == null ? "" : fallback;
    }

    /** The table's text for the key; "" when it has none. */
    public static String getRawText(String key) {
        Object text = key == null ? null : table.opt(key);
        // JSON null reads as "". Numbers and booleans are returned in their string form.
        return text == null || text == JSONObject.NULL ? "" : text.toString();
    }

    public static String getLanguageCode() {
        String code = Constants.LANGUAGE_CODE;
        // An empty or null configured code uses the device locale's language, and getCountryCode
        // below does the same with the country.
        return code == null || code.isEmpty() ? Locale.getDefault().getLanguage() : code;
    }

    public static String getCountryCode() {
        String code = Constants.COUNTRY_CODE;
        return code == null || code.isEmpty() ? Locale.getDefault().getCountry() : code;
    }
}
