/*
 * Static helpers shared by the shop screens. They cover toasts and dialogs, resetting the checkout
 * session, and counting cart lines for the home screen's badge. They also normalise and encode
 * Shopify global ids, sign URLs with HMAC-SHA256, check cart lines against min, max and multiple
 * rules, and restrict a date picker to a delivery calendar. The dialog helpers do nothing for a
 * finishing activity. The database-backed badge update opens and closes its own LocalDatabase on
 * each call. validateMinMaxify leaves its verdict in AppConfig.minMaxifyCombineProductValid for
 * other code to read.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.hurgiofficial.R;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.DeliveryCalendar;
import app.core.model.Product;

/**
 * Session-wide helpers of the shop screens: messages and dialogs, the checkout session, the cart
 * badge, id encodings, request signing and the min/max quantity rules.
 */
public class SessionUtils {
    /**
     * Format for the delivery calendar's min, max and listed dates, parsed in the calendar's time
     * zone.
     */
    private static final String CALENDAR_FORMAT = "yyyy/MM/dd";
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Sunday is 1 in Calendar. So index 0 is
     * "sun", matching the numeric form where 0 means Sunday.
     */
    private static final String[] WEEKDAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /** Called by the no-internet dialog's retry button with the tag the dialog was shown for. */
    public interface RetryListener {
        void onRetry(String action);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showToast(Context context, String message) {
        // Null or empty messages show no toast at all.
        if (context != null && message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showErrorToast(Context context, String message) {
        if (context != null && message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showSuccessToast(Context context, String message) {
        // Success messages use the same short toast as ordinary messages.
        showToast(context, message);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Forgets the order being checked out and the stored checkout. */
    public static void clearSession() {
        AppConfig.setCurrentOrder(null);
        PreferenceStore.INSTANCE.remove("CHECKOUT_ID");
        PreferenceStore.INSTANCE.remove("CHECKOUT_URL");
        PreferenceStore.INSTANCE.remove("COUPON_APPLIED");
    }

    /** A dialog saying the device is offline; its retry button calls listener.onRetry(tag). */
    public static void showNoInternetDialog(Activity activity, RetryListener listener, String tag) {
        // Showing a dialog on a finishing activity can fail, so in that case nothing is shown and
        // the listener is never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.no_internet_message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        // A null tag reaches the listener as "".
                        listener.onRetry(tag == null ? "" : tag);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Shows the number of cart lines (hidden lines left out) on the home screen's cart tab. */
    public static void updateCartBadge(Context context, Activity activity) {
        if (context == null) {
            return;
        }
        // Each call opens its own database and closes it in the finally block, even when reading
        // or updating the badge fails.
        LocalDatabase database = new LocalDatabase(context);
        try {
            int count = 0;
            for (Product line : DatabaseHelper.getCartItems(database, "")) {
                // Lines whose custom attributes mark them hidden are left out of the count. A line
                // without the attribute counts, because optBoolean gives false.
                if (!line.customAttributes.optBoolean(Product.HIDDEN_ATTRIBUTE)) {
                    count++;
                }
            }
            // The badge is set only on a MainFragment in the activity's top-level fragment
            // manager. With a null or non-fragment activity, the count is computed but shown
            // nowhere.
            if (activity instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MainFragment) {
                        ((MainFragment) fragment).setCartBadge(count);
                    }
                }
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, false);
        } finally {
            database.close();
        }
    }

    /**
     * The numeric id of a variant: "gid://shopify/ProductVariant/123", its base64 form and "123"
     * all give "123". Anything else is returned unchanged.
     */
    public static String normalizeVariantId(String variantId) {
        // Null gives "" rather than null.
        if (variantId == null) {
            return "";
        }
        String id = variantId.trim();
        // A non-gid id is tried as base64. It is replaced only if it decodes to a gid, so a plain
        // "123" whose decoded bytes are not a gid is kept as it is.
        if (!id.startsWith("gid://")) {
            try {
                // Base64.decode throws IllegalArgumentException for input it cannot decode. That
                // case is caught below and the id is treated as plain.
                String decoded = new String(Base64.decode(id, Base64.DEFAULT), StandardCharsets.UTF_8);
                if (decoded.startsWith("gid://")) {
                    id = decoded;
                }
            } catch (IllegalArgumentException ignored) {
                // not base64: a plain id
            }
        }
        if (id.startsWith("gid://")) {
            int query = id.indexOf('?');
            if (query >= 0) {
                id = id.substring(0, query);
            }
            return id.substring(id.lastIndexOf('/') + 1);
        }
        return id;
    }

    /**
     * Checks each line against its min, max and multiple (summed over the product's lines when it
     * sets combine) and records the result in AppConfig.minMaxifyCombineProductValid. With
     * showAlert, a failed check is explained in a dialog.
     */
    public static void validateMinMaxify(boolean showAlert, Context context, List<Product> items,
                                         Activity activity) {
        if (items == null) {
            return;
        }
        // Sums quantities per product id over all lines, whatever their option, with null
        // quantities counted as 0.
        Map<String, Integer> combined = new HashMap<>();
        for (Product item : items) {
            int quantity = item.getQuantity() == null ? 0 : item.getQuantity();
            Integer sum = combined.get(item.getProductID());
            combined.put(item.getProductID(), (sum == null ? 0 : sum) + quantity);
        }
        List<String> problems = new ArrayList<>();
        for (Product item : items) {
            // With combine TRUE, each line is judged by its product's total. For example, lines of
            // 2 and 3 with min 6 are checked as 5, so both fail with the same message.
            int quantity = Boolean.TRUE.equals(item.getCombine())
                    ? combined.get(item.getProductID())
                    : (item.getQuantity() == null ? 0 : item.getQuantity());
            Integer min = item.getMin_inventory_quantity();
            Integer max = item.getMax_inventory_quantity();
            Integer multiple = item.getMultiple();
            String problem = null;
            // Only the first failing rule is reported per line. A min or max of 0 or less, or a
            // multiple of 1 or less, means no rule.
            if (min != null && min > 0 && quantity < min) {
                problem = TranslationUtils.getText("minmaxify_min_message",
                        "needs at least {{count}}").replace("{{count}}", String.valueOf(min));
            } else if (max != null && max > 0 && quantity > max) {
                problem = TranslationUtils.getText("minmaxify_max_message",
                        "allows at most {{count}}").replace("{{count}}", String.valueOf(max));
            } else if (multiple != null && multiple > 1 && quantity % multiple != 0) {
                problem = TranslationUtils.getText("minmaxify_multiple_message",
                        "is sold in multiples of {{count}}").replace("{{count}}", String.valueOf(multiple));
            }
            // Identical messages are kept once, so combined lines of one product produce a single
            // entry.
            if (problem != null && !problems.contains(item.getName() + ": " + problem)) {
                problems.add(item.getName() + ": " + problem);
            }
        }
        // The verdict is stored even when no alert is shown, and it becomes true for an empty
        // list.
        AppConfig.minMaxifyCombineProductValid = problems.isEmpty();
        if (showAlert && !problems.isEmpty() && activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(String.join("\n", problems))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    public static void saveZipcode(Context context, String zipcode) {
        // Null is stored as "".
        PreferenceStore.INSTANCE.put("ZIPCODE", zipcode == null ? "" : zipcode);
    }

    /**
     * Limits the picker to the calendar's min/max dates ("yyyy/MM/dd", in its time zone) and to
     * its dates and weekdays: with type "disabled" those are the days that cannot be picked,
     * otherwise they are the only days that can. Weekdays are names ("Monday", "mon") or numbers
     * (0 = Sunday).
     */
    public static void applyDeliveryCalendar(DatePickerDialog dialog, DeliveryCalendar calendar) {
        if (dialog == null || calendar == null) {
            return;
        }
        // An empty or missing zone uses the device's zone. TimeZone.getTimeZone falls back to GMT
        // for an id it does not know.
        TimeZone zone = calendar.getTimezone() == null || calendar.getTimezone().isEmpty()
                ? TimeZone.getDefault() : TimeZone.getTimeZone(calendar.getTimezone());
        dialog.setTimeZone(zone);
        Calendar min = parseCalendarDate(calendar.getMinDate(), zone);
        Calendar max = parseCalendarDate(calendar.getMaxDate(), zone);
        if (min != null) {
            dialog.setMinDate(min);
        }
        if (max != null) {
            dialog.setMaxDate(max);
        }
        // With no listed dates and no weekdays, only the min and max bounds apply.
        if (calendar.getDates().isEmpty() && calendar.getDays().isEmpty()) {
            return;
        }
        List<Calendar> days = new ArrayList<>();
        for (String date : calendar.getDates()) {
            Calendar day = parseCalendarDate(date, zone);
            if (day != null) {
                days.add(day);
            }
        }
        if (!calendar.getDays().isEmpty()) {
            // Weekdays are expanded into concrete dates from the min date (or now) through the max
            // date, or through one year after the start when there is no max. The end is
            // inclusive.
            Calendar day = min != null ? (Calendar) min.clone() : Calendar.getInstance(zone);
            Calendar last = max != null ? max : (Calendar) day.clone();
            if (max == null) {
                last.add(Calendar.YEAR, 1);
            }
            while (!day.after(last)) {
                if (isListedWeekday(calendar.getDays(), day.get(Calendar.DAY_OF_WEEK))) {
                    days.add((Calendar) day.clone());
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        Calendar[] array = days.toArray(new Calendar[0]);
        String type = calendar.getType() == null ? "" : calendar.getType().toLowerCase(Locale.US);
        // Any type starting with "disable", such as "disabled", marks the listed days as
        // unavailable. Every other value, including an empty one, makes them the only selectable
        // days.
        if (type.startsWith("disable")) {
            dialog.setDisabledDays(array);
        } else {
            dialog.setSelectableDays(array);
        }
    }

    /** Base64 HMAC-SHA256 of the URL, keyed with the app id. */
    public static String signUrl(String url) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the bytes of Constants.APP_ID. The result is NO_WRAP base64, with no line
            // breaks.
            mac.init(new SecretKeySpec(Constants.APP_ID.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(url.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            return "";
        }
    }

    public static String buildAuthorization(String signature) {
        // For example, signature "abc" gives "Signature abc".
        return "Signature " + signature;
    }

    /** The customer's global id, base64 encoded. */
    public static String encodeCustomerId(String customerId) {
        String gid = "gid://shopify/Customer/" + customerId;
        return Base64.encodeToString(gid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Calendar parseCalendarDate(String text, TimeZone zone) {
        // Null or empty text gives null, which the callers treat as "no bound" or "no date".
        if (text == null || text.isEmpty()) {
            return null;
        }
        // A new SimpleDateFormat per call, since instances of that class are not safe to share
        // across threads. The format is lenient by default, so out-of-range fields roll over
        // instead of failing.
        SimpleDateFormat format = new SimpleDateFormat(CALENDAR_FORMAT, Locale.US);
        format.setTimeZone(zone);
        try {
            Date date = format.parse(text);
            Calendar calendar = Calendar.getInstance(zone);
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            // Unparsable text is logged and gives null, so that date or bound is skipped.
            MyApplicationKt.logException(e, false);
            return null;
        }
    }

    private static boolean isListedWeekday(List<String> days, int dayOfWeek) {
        // dayOfWeek is Calendar's 1 to 7, so Sunday maps to index 0.
        String name = WEEKDAYS[dayOfWeek - 1];
        for (String day : days) {
            String value = day.trim().toLowerCase(Locale.US);
            // Matches by prefix or by number. For example, "Monday" and "mon" match Monday by
            // prefix, and "1" matches Monday by number.
            if (value.startsWith(name) || value.equals(String.valueOf(dayOfWeek - 1))) {
                return true;
            }
        }
        return false;
    }
}
