/*
 * Formats amounts with the shop's currency text, decimal places and thousands separator, and
 * formats reward points as whole numbers. The grouping separator is a settable static, while
 * decimal places and the currency text around the number come from AppConfig at each call.
 */
package com.qualaro.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.core.model.AppConfig;

/**
 * Turns amounts into the shop's price text, e.g. "$1,234.50" for the format "${{amount}}".
 */
public class PriceFormatter {
    /** Separator of thousands; "" means none. */
    public static String groupingSeparator = ",";

    /** The amount with the shop's decimal places, separators and currency text around it. */
    public static String format(float amount) {
        // US symbols are the base, so only the separators changed below vary between shops.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        if (!groupingSeparator.isEmpty()) {
            symbols.setGroupingSeparator(groupingSeparator.charAt(0));
            // Stops grouping and decimal marks from both being ".". For example, 1234.5 then
            // prints as "1.234,5" with no fixed decimals.
            if (groupingSeparator.charAt(0) == '.') {
                symbols.setDecimalSeparator(',');
            }
        }
        // The pattern allows 0 to 3 decimals. A negative currencyDecimalPlaces keeps that range,
        // so 2.5 prints "2.5" and 2 prints "2".
        DecimalFormat format = new DecimalFormat("#,##0.###", symbols);
        format.setGroupingUsed(!groupingSeparator.isEmpty());
        // A non-negative value fixes the number of decimals. For example, 2 places turn 1234.5
        // into "1,234.50", and 0 places turn it into "1,234", rounding half-even by
        // DecimalFormat's default.
        if (AppConfig.currencyDecimalPlaces >= 0) {
            format.setMinimumFractionDigits(AppConfig.currencyDecimalPlaces);
            format.setMaximumFractionDigits(AppConfig.currencyDecimalPlaces);
        }
        // Going through Float.toString keeps the float's short decimal form. Without it, 0.1f
        // would widen to 0.10000000149 and could print extra digits when three decimals are
        // allowed.
        return AppConfig.getPriceFormat() + format.format(Double.parseDouble(Float.toString(amount))) + AppConfig.getRightPriceFormat();
    }

    /** Reward points as a whole number, e.g. 120.7 gives "120". */
    public static String formatPoints(Float points) {
        // Floors rather than truncates, so 120.7 gives "120" but -0.5 gives "-1". Null gives "0".
        return String.valueOf(points == null ? 0 : (long) Math.floor(points));
    }
}
