/*
 * Shared static currency state that other code reads and replaces; both fields start out empty.
 */
package app.core.logic;

import org.json.JSONObject;

/**
 * The shop's base currency and the exchange rate of each other currency code against it.
 */
public class CurrencyConverter {
    public static String baseCurrency = "";
    public static JSONObject exchangeRates = new JSONObject();
}
