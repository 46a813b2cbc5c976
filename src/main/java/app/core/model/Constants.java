/*
 * Static, publicly writable settings whose defaults work before any configuration arrives; other
 * code overwrites them at start and when a configuration loads. Language and country codes come
 * from the device's default locale when the class loads. Only setAutoLoginEnabled has code, and it
 * writes to the preference store rather than to a field here.
 */
package app.core.model;

import android.content.Context;
import android.graphics.Typeface;

import com.qualaro.robin.kotlin.preferences.PreferenceStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * The app's settings and the shop's look (colours, fonts, logos, store addresses), set at start
 * and from the app configuration. Every default works before a configuration is loaded.
 */
public class Constants {
    // Backend and shop
    public static String BASE_API_URL = "";
    public static String APP_ID = "";
    public static String STORE_PLATFORM = "Shopify";
    public static String STORE_URL = "";
    public static String SHOPIFY_DOMAIN = "";
    public static String SHOPIFY_CHANNEL_ID = "";
    public static String SHOPIFY_STOREFRONT_ACCESSTOKEN = "";
    public static String KR_STORE_BASE_URL = "";
    public static String KR_ROUTE_CART = "";
    public static String KR_ROUTE_EMPTY_CART = "";
    public static String KR_ROUTE_CHECKOUT = "";
    public static String FACEBOOK_SDK_APPID = "";
    public static boolean IS_CLEVERTAP_ENABLED;
    public static String DEFAULT_COUNTRY = "";
    /**
     * Read once, when the class loads, so a later locale change does not reach these fields until
     * they are set again.
     */
    public static String LANGUAGE_CODE = Locale.getDefault().getLanguage();
    public static String COUNTRY_CODE = Locale.getDefault().getCountry();

    // Colours (any text Color.parseColor accepts; "" means "use the accent colour")
    public static String ACCENT_COLOR = "#E91E63";
    public static String PRIMARY_TEXT_COLOR = "#212121";
    public static String BUY_BUTTON_COLOR = "#E91E63";
    public static String PRIMARY_BUTTON_TEXT_COLOR = "";
    public static String LOGIN_ATTRIBUTED_TEXT_COLOR = "";
    public static String TOOLBAR_CONTENT_COLOR = "#212121";
    public static String DISCOUNT_TEXT_COLOR = "#388E3C";

    // Fonts and images
    public static Typeface TYPEFACE_DEFAULT = Typeface.DEFAULT;
    public static Typeface TYPEFACE_BOLD = Typeface.DEFAULT_BOLD;
    public static String APP_LOGO_URL = "";
    public static String MY_ACCOUNT_LOGO_URL = "";
    public static String EMPTY_STATE_CART_PAGE = "";

    // Pages and cart
    public static JSONObject DEFAULT_PAGES_JSON = new JSONObject();
    public static String BOTTOM_BAR_MY_ACCOUNT = "bottom_bar_my_account";
    public static int ADD_NOTES_CHARACTER_MAX = 0;
    public static boolean SHOULD_USE_STORE_ADDRESS;
    public static int previousCartItemsCount = 0;
    /** Product id to product handle, for the cart's products. */
    public static HashMap<String, String> cartProductsHandle = new HashMap<>();

    /** Stores whether the app signs the customer in by itself on the next start. */
    public static void setAutoLoginEnabled(Context context, boolean enabled) {
        // Stored under the key "AUTO LOGIN", so any code that reads the flag must use the same
        // key.
        PreferenceStore.INSTANCE.put("AUTO LOGIN", enabled);
    }
}
