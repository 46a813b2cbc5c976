package com.qualaro.robin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.logic.CartValidator;
import app.core.logic.CurrencyConverter;
import app.core.logic.pricetest.PriceTesting;
import app.core.logic.zapiet.ZapietHelper;
import app.core.logic.zapiet.ZapietOrder;
import app.core.model.Address;
import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.DeliveryArea;
import app.core.model.DeliveryCalendar;
import app.core.model.Discount;
import app.core.model.Order;
import app.core.model.Product;
import app.core.model.ProductVariant;
import app.core.model.UserManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.hurgiofficial.R;
import com.jetradarmobile.snowfall.SnowfallView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.MultiVendorActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.StoreListActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.robin.adapter.WidgetAdapter;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.integration.productoptions.CustomProductOptions;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.campaign.tracking.CampaignTracker;
import com.qualaro.robin.kotlin.checkout.CheckoutRepository;
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory;
import com.qualaro.robin.kotlin.data.model.request.CustomDeliveryData;
import com.qualaro.robin.kotlin.data.model.request.campaign.CampaignItem;
import com.qualaro.robin.kotlin.data.model.request.privatedelivery.PrivateDeliveryRequest;
import com.qualaro.robin.kotlin.data.model.response.customdelivery.status.StatusResponse;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.data.viewmodel.CampaignViewModel;
import com.qualaro.robin.kotlin.data.viewmodel.CustomDeliveryViewModel;
import com.qualaro.robin.kotlin.integration.customdelivery.CustomDeliveryUI;
import com.qualaro.robin.kotlin.integration.stackdiscounts.StackDiscountUI;
import com.qualaro.robin.kotlin.translations.CartTranslations;
import com.qualaro.robin.kotlin.translations.CommonTranslations;
import com.qualaro.robin.kotlin.translations.OrderTranslations;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.myaddress.activity.MyAddressActivityKt;
import com.qualaro.robin.kotlin.utils.DeviceUtils;
import com.qualaro.robin.kotlin.utils.ActivityNavigator;
import com.qualaro.robin.kotlin.utils.KeyboardUtils;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.RawResponseCallback;
import com.qualaro.robin.network.ResponseCallback;
import com.qualaro.robin.network.ResponseParser;
import com.qualaro.utils.AnalyticsUtils;
import com.qualaro.utils.CartCache;
import com.qualaro.utils.Navigator;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.SessionUtils;
import com.qualaro.utils.TranslationUtils;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.AlertPopup;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontCheckBox;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.verticallist.cart.CartListView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragmentNew extends Fragment implements SessionUtils.RetryListener {

    /**
     * Replaced in bindViews and on every loadDeliveryCalendar call, so showDatePicker always opens
     * the dialog built for the most recent calendar request, limits included.
     */
    DatePickerDialog datePickerDialog;
    /**
     * Filled by setupCrossSell from the cart database and sent as the cartproductids query value
     * of the cross-sell request.
     */
    String cartProductIds;
    /**
     * The "cart_page" object of Constants.DEFAULT_PAGES_JSON; its "flags" and "config" children
     * drive the booleans below and are read again in setupOptionalFields, setupDeliveryLabels and
     * checkoutForPlatform. It stays null when that key is missing.
     */
    JSONObject defaultPagesConfig;
    StringBuilder productNames;
    ImageView wishlistArrow;
    FrameLayout wishlistLayout;
    /**
     * When true, the KartRocket cart is posted one item per page load (postKrCartItem plus the
     * page counter in webViewClient) rather than as one payload.
     */
    boolean krCheckoutFlag = false;
    /**
     * When true, onCheckoutClicked skips the native Order flow even if native checkout is on, and
     * goes through checkoutWithOrderId and the cart permalink.
     */
    boolean alternateCheckoutFlow = false;
    boolean wishlistEnabled = true;
    boolean termsEnabled = false;
    /**
     * When true and the platform is Shopify, setupCartList rewrites each item's variant id into
     * the encoded global id form through setupShopifyVariantIds.
     */
    boolean forceEncodeCartItems = false;
    /**
     * Enables the minimum order check in checkoutForPlatform, which compares totalPrice against
     * config "min_order_value" before any platform flow starts.
     */
    boolean minValuePopupEnabled = false;
    /**
     * When true, checkoutForPlatform only shows config "checkout_disabled_text" and stops there.
     */
    boolean checkoutDisabled = false;
    /**
     * When true, delivery-slot checkouts ask the user to confirm the delivery window before
     * continuing.
     */
    boolean confirmDeliveryDate = false;
    View progressPopupView;
    WebView webView;
    /**
     * Raw "total_credits" and "applicable_credits" strings from the spent-rules response;
     * applicableCredits, when not empty, takes priority over the user's stored points in
     * setupRewards.
     */
    String previousCredits = "";
    String applicableCredits = "";
    /**
     * Allows a single retry of the area fetch with the country code cleared when the first reply
     * holds no areas.
     */
    boolean retryAreaLoad = true;
    boolean freeShippingHint = false;
    /**
     * Placeholders replaced in the free-shipping hint texts by updateMinCartValue with the cart
     * value, the amount still missing and the threshold.
     */
    String cartValueToken = "{{CART_VALUE}}";
    String differenceAmountToken = "{{DIFFERENCE_AMOUNT}}";
    String minCartValueToken = "{{MIN_CART_VALUE}}";
    /**
     * Free-shipping threshold: null means none configured, so the hint view is left as it is; -1
     * means an empty value was configured and the hint is hidden.
     */
    Float freeShippingMin;
    /**
     * Set from zapietHelper.isCheckoutBlocked in updateCartTotals; while true,
     * updateCartWithDeliveryInfo leaves the checkout button disabled.
     */
    boolean zapietUnavailable = false;
    /**
     * False once any cart item's chosen delivery option is unavailable; onCheckoutButtonClicked
     * then shows the unavailable alert in place of checkout.
     */
    boolean deliveryOptionsValid = true;
    /**
     * One of ZapietHelper.SHIPPING, DELIVERY or PICKUP, updated by the helper's listener and
     * stamped onto items in updateCartWithDeliveryInfo.
     */
    public int deliveryOption = 0;
    /**
     * Date picked in the date dialog; kept so a later area change can re-request slots for the
     * same day.
     */
    Calendar selectedCalendar = null;
    /**
     * Mirrors the list given to the time slot adapter so a spinner position maps straight to a
     * slot string.
     */
    List<String> timeSlotItems;
    DeliveryArea selectedArea = null;
    /**
     * selectedDate holds the formatted date label, selectedTimeSlot the chosen slot; both empty
     * strings mean "not chosen" and block checkout when slots are enabled. notes is read from the
     * comments field at checkout.
     */
    String selectedDate = "", selectedTimeSlot = "", notes = "", checkoutButtonText = "";
    List<DeliveryArea> areas;
    ImageView emptyCartImage, routeLogo;
    LinearLayout recentsLayout;
    ZapietHelper zapietHelper;
    boolean zipcodeValid = false;
    boolean zipcodeChecked = false;
    LinearLayout timeSlotLayout, areaLayout;
    /**
     * Sum of selling price times quantity, written by updateCartTotals; used for rewards, the
     * minimum order check and the Order total.
     */
    Float totalPrice = 0.0f;
    /**
     * Redeemable points, from applicable credits or the user's stored points; applyStoreCredits
     * redeems at most the cart total.
     */
    Float rewardPoints = 0.0f;
    /**
     * Same sum as totalPrice, kept as a primitive for the shipping protection quote, the
     * free-shipping hint and CartActivity.cartTotal.
     */
    private float cartSellingTotal;
    Switch shippingProtectionSwitch;
    CardView shippingProtectionCard, rewardsCard, termsCardView, zipcodeParent;
    /**
     * Product parsed from the shipping protection quote and tagged with the hidden-product
     * attributes; the switch adds or removes it as a cart row.
     */
    Product shippingProtectionProduct;
    FontTextView shippingChargeText;
    /**
     * The one progress dialog shared by all network steps; showLoadingPopup will not create a
     * second while this one shows.
     */
    AlertDialog progressDialog;
    Toolbar toolbar;
    FrameLayout minValueView;
    FontTextView dateText, deliveryOptionText, deliveryRegionText, minValueText, priceDetailText;
    AppCompatSpinner timeSlotSpinner, areaSpinner;
    ProgressWheel routeProgressWheel;
    RelativeLayout routeLayout;
    private FrameLayout specialInstructionParent, topTotalView;
    private WebView specialInstructionWebView;
    /**
     * Tracks onHiddenChanged so onResume does nothing while the fragment is hidden.
     */
    boolean hiddenState = false;
    boolean specialInstructionEnabled = false;
    private CardView priceDetailCard;
    /**
     * Checkout URL reported by the stacked-discount widget; when not empty it replaces the whole
     * native checkout in onCheckoutClicked.
     */
    private String stackDiscountCheckoutUrl = "";
    CartListView cartListView;
    NestedScrollView cartScroll;
    Button checkoutButton;
    LinearLayout emptyCartLayout, deliveryOptionsLayout, deliverySlotsLayout;
    FontTextView topTotalText, bottomTotalText, discountTotalText, mrpTotalText, itemsCountText;
    FontTextView cartTotalText, finalPayableText, discountText, emptyCartTitle, emptyCartDescription;
    FrameLayout notesLayout;
    FontEditText commentsEditText;
    FontCheckBox rewardsCheckBox, termsCheckBox;
    Context context;
    Activity activity;
    View rootView;
    /**
     * Working copy of the cart, reloaded from the database at many points and replaced wholesale
     * by list callbacks, so other code must not hold an old reference to it.
     */
    List<Product> cartItems = new ArrayList<>();
    /**
     * Full product records returned with the product-info refresh, passed to the cart list
     * alongside the cart items.
     */
    List<Product> storeItems = new ArrayList<>();
    /**
     * Items returned by the delivery-options endpoint; cleared and refilled in place so the
     * helper's option listener always reuses the latest reply.
     */
    List<Product> zapietCartItems;
    /**
     * Opened in bindViews and closed in onDestroy or when a new view binds its own; most calls
     * check isReady before reading from it.
     */
    LocalDatabase localDatabase;
    CampaignViewModel campaignViewModel;
    CustomDeliveryUI customDeliveryUi;
    CustomDeliveryData customDeliveryData;
    private CustomDeliveryViewModel customDeliveryViewModel;
    PrivateDeliveryRequest privateDeliveryRequest;
    StackDiscountUI stackDiscountUi;

    /**
     * Fetches delivery areas, fills the area spinner with a hint row at index 0, and listens for
     * choices that load the area's calendar and slots.
     */
    private void setupAreaSpinner() {
        // Both sections stay hidden until areas arrive and one is chosen, so no slot can be picked
        // without an area.
        deliveryOptionsLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        ApiClient.fetchDeliveryAreas(new ResponseCallback<List<DeliveryArea>>() {
            @Override
            public void onSuccess(List<DeliveryArea> fetchedAreas) {
                // An empty list is the only reply that triggers the one-time retry below.
                if (fetchedAreas.size() > 0) {
                    areaLayout.setVisibility(View.VISIBLE);
                    // Refilled in place because the selection listener maps spinner position p to
                    // areas.get(p - 1); a stale list would pick the wrong area.
                    areas.clear();
                    areas.addAll(fetchedAreas);
                    // Index 0 is the translated "choose area" hint, which shifts every real area
                    // down by one position.
                    final List<String> values = new ArrayList<>();
                    values.add(TranslationUtils.getText(CartTranslations.INSTANCE.getChooseAreaText(),
                            getResources().getString(R.string.choose_area_text)));
                    for (DeliveryArea area : areas) {
                        values.add(area.name);
                    }
                    // Adapter that greys the hint row and sets a 14sp size on every row.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                            R.layout.custom_simple_spinner_item, values) {
                        @Override
                        public View getDropDownView(int position, View convertView,
                                                    ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            AppCompatCheckedTextView tv = (AppCompatCheckedTextView) view;
                            // Row 0 is the hint, shown grey; every other row uses the primary text
                            // color.
                            if (position == 0) {
                                // Set the hint text color gray
                                tv.setTextColor(Color.GRAY);
                            } else {
                                tv.setTextColor(Color.parseColor(Constants.PRIMARY_TEXT_COLOR));
                            }
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                            return view;
                        }

                        @Override
                        public View getView(int position, View convertView,
                                            ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            AppCompatCheckedTextView tv = (AppCompatCheckedTextView) view;
                            if (position == 0) {
                                // Set the hint text color gray
                                tv.setTextColor(Color.GRAY);
                            } else {
                                tv.setTextColor(Color.parseColor(Constants.PRIMARY_TEXT_COLOR));
                            }
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            return view;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            // Disabling row 0 keeps the hint from being chosen, so only real areas
                            // trigger the listener's area logic.
                            if (position == 0) {
                                // Disable the first item from Spinner
                                // First item will be use for hint
                                return false;
                            } else {
                                return true;
                            }
                        }
                    };
                    // The dropdown uses the platform layout while the closed spinner uses the
                    // app's custom item layout.
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    areaSpinner.setAdapter(dataAdapter);
                    dataAdapter.notifyDataSetChanged();
                } else {
                    // On the first empty reply, the country code is cleared and the fetch runs
                    // again; the flag is cleared so a second empty reply only hides the layout.
                    if (retryAreaLoad) {
                        CartActivity.countryIso = "";
                        setupAreaSpinner();
                        retryAreaLoad = false;
                    }
                    areaLayout.setVisibility(View.GONE);
                }
            }

            // A failed fetch leaves both sections hidden, so no area can be chosen.
            @Override
            public void onError(String errorMessage) {
            }
        });

        // Selecting a real area stores it and, with slots enabled, shows delivery options and
        // loads that area's calendar.
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int itemPosition, long itemId) {
                try {
                    // Position 0 is the hint row, so it and a missing list both hide the delivery
                    // options.
                    if (itemPosition > 0 && areas != null) {
                        // Position 3, for example, picks areas.get(2), the third fetched area.
                        selectedArea = areas.get(itemPosition - 1);
                        if (AppConfig.deliverySlotEnabled) {
                            deliveryOptionsLayout.setVisibility(View.VISIBLE);
                            // If a date was already picked, its slots are fetched again for the
                            // new area and the old slot list is hidden until they arrive.
                            if (selectedDate.length() > 0) {
                                timeSlotLayout.setVisibility(View.GONE);
                                showDeliverySlots(selectedCalendar);
                            }
                            // Reloads the calendar limits for this area, which rebuilds
                            // datePickerDialog.
                            loadDeliveryCalendar(selectedArea.name);
                        } else {
                            deliveryOptionsLayout.setVisibility(View.GONE);
                        }
                    } else {
                        deliveryOptionsLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    MyApplicationKt.logException(e, true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Rebuilds the date dialog, then posts to fetch_calendar (with a region query when an area is
     * given) and copies the reply's dates, days, type, status, limits, timezone and interval into
     * a DeliveryCalendar applied to the dialog.
     */
    public void loadDeliveryCalendar(String area) {
        try {
            JSONObject jsonObjectRequest = new JSONObject();
            String url;
            // Only a load for a named area shows the loading popup; the startup load without an
            // area runs in the background.
            if (area != null) {
                showLoadingPopup();
                url = Constants.BASE_API_URL + "/fetch_calendar?appid=" + Constants.APP_ID + "&region=" + area;
            } else {
                url = Constants.BASE_API_URL + "/fetch_calendar?appid=" + Constants.APP_ID;
            }
            final Calendar calendar = Calendar.getInstance();
            // A fresh dialog is built on each call so limits from a previous area never carry
            // over; its selection is handled by onDateSelected.
            datePickerDialog = DatePickerDialog.newInstance(
                    (view, year, monthOfYear, dayOfMonth) -> onDateSelected(view, year, monthOfYear, dayOfMonth),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            ApiClient.post(url, jsonObjectRequest, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // With min/max limits on, the popup of a load without an area is left for the
                    // stock and delivery refresh paths to dismiss; an area's load closes its own.
                    if (!AppConfig.minMaxifyEnabled || area != null) {
                        dismissProgressPopup();
                    }

                    // Each field is set only when its key is present, so missing keys keep the
                    // DeliveryCalendar defaults.
                    DeliveryCalendar deliveryCal = new DeliveryCalendar();
                    try {
                        if (response.has("dates")) {
                            JSONArray dateArr = response.getJSONArray("dates");
                            ArrayList<String> dates = new ArrayList<>();
                            for (int i = 0; i < dateArr.length(); i++) {
                                dates.add(dateArr.getString(i));
                            }
                            deliveryCal.setDates(dates);
                        }
                        if (response.has("days")) {
                            JSONArray daysArr = response.getJSONArray("days");
                            ArrayList<String> days = new ArrayList<>();
                            for (int i = 0; i < daysArr.length(); i++) {
                                days.add(daysArr.getString(i));
                            }
                            deliveryCal.setDays(days);
                        }
                        if (response.has("type")) {
                            deliveryCal.setType(response.optString("type"));
                        }
                        if (response.has("status")) {
                            deliveryCal.setStatus(response.optString("status"));
                        }
                        // A minimum date in the past is moved forward to today, so earlier days
                        // are never offered.
                        if (response.has("minDate")) {
                            deliveryCal.setMinDate(clampDateToToday(response.optString("minDate")));
                        }
                        if (response.has("maxDate")) {
                            deliveryCal.setMaxDate(response.optString("maxDate"));
                        }
                        if (response.has("timezone")) {
                            deliveryCal.setTimezone(response.optString("timezone"));
                        }
                        if (response.has("interval")) {
                            deliveryCal.setInterval(response.optInt("interval"));
                        }
                        // Writes all collected limits onto the dialog built above, before the user
                        // can open it.
                        SessionUtils.applyDeliveryCalendar(datePickerDialog, deliveryCal);
                    } catch (Exception e) {
                        dismissProgressPopup();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    dismissProgressPopup();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares a "yyyy/MM/dd" date with today at day resolution and returns today's string when
     * the given date is earlier; today or a later date is returned unchanged.
     */
    static String clampDateToToday(String selectedDateString) {
        Calendar calendar = Calendar.getInstance();
        Date selectedDay = null, today = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        // Formatting and then parsing today's date drops the time of day, so a date equal to today
        // compares as equal and is kept.
        String todaysDateString = sdf.format(calendar.getTime());
        try {
            selectedDay = sdf.parse(selectedDateString);
            today = sdf.parse(todaysDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (selectedDay.compareTo(today) < 0) {
            return todaysDateString;
        } else {
            return selectedDateString;
        }
    }

    /**
     * Shows whichever dialog the latest loadDeliveryCalendar or bindViews call built, so its date
     * limits are the latest ones.
     */
    private void showDatePicker(View view) {
        datePickerDialog.setThemeDark(false);
        datePickerDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "Datepickerdialog");
    }

    /**
     * Stores the chosen day and fetches its time slots.
     */
    private void onDateSelected(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from the current time, so only year, month and day change and the time of day
        // stays as now.
        selectedCalendar = Calendar.getInstance();
        selectedCalendar.set(Calendar.YEAR, year);
        selectedCalendar.set(Calendar.MONTH, monthOfYear);
        selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        showDeliverySlots(selectedCalendar);
    }

    /**
     * Shows the chosen date as the label, stores that label as selectedDate, and fetches slots for
     * the date and selected area.
     */
    private void showDeliverySlots(Calendar selectedDateVal) {
        // Locale.ENGLISH keeps day and month names English in the label and in the delivery text
        // sent at checkout, whatever the device language.
        SimpleDateFormat labelFormat = new SimpleDateFormat("EEE MMM dd yyyy", Locale.ENGLISH);
        dateText.setText(labelFormat.format(selectedDateVal.getTime()));
        // selectedDate is read back from the label, so checkout text uses exactly what the user
        // sees.
        selectedDate = dateText.getText().toString();
        // The request takes whole seconds since the epoch; for example 5,000 ms becomes "5".
        ApiClient.fetchDeliverySlots((selectedDateVal.getTimeInMillis() / 1000) + "", selectedArea,
                new ResponseCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> timeSlots) {
                // With slots, the list and spinner are rebuilt from the reply and timeSlotItems
                // mirrors the adapter list for the selection listener.
                if (timeSlots.size() > 0) {
                    timeSlotLayout.setVisibility(View.VISIBLE);
                    timeSlotItems.clear();
                    timeSlotItems.addAll(timeSlots);
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                            activity, R.layout.custom_simple_spinner_item, timeSlots);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    timeSlotSpinner.setAdapter(dataAdapter);
                    timeSlotSpinner.setSelection(1);
                    dataAdapter.notifyDataSetChanged();
                } else {
                    // if no timeslots found
                    timeSlotItems.clear();
                    // No slots: the slot spinner is hidden and the cleared slot blocks checkout
                    // until another date with slots is chosen.
                    timeSlotLayout.setVisibility(View.GONE);
                    // set selected time slot to empty string
                    selectedTimeSlot = "";
                    // Tells the user the chosen day has no slots.
                    AlertPopup alertPopup = new AlertPopup();
                    alertPopup.showMessage(activity, TranslationUtils.getRawText(CartTranslations.INSTANCE.getNoTimeSlotsTitle()),
                            TranslationUtils.getRawText(CartTranslations.INSTANCE.getNoTimeSlotsMessage()));
                }
            }

            // A failed request leaves the previous slot list and selection as they were.
            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    /**
     * Builds "<date> between <slot>" from the stored date and slot, for the delivery confirmation
     * and the delivery request attribute.
     */
    private String getDeliveryWindowText() {
        String windowText = "";
        try {
            // The field itself is rewritten, so "10:00 - 12:00" becomes "10:00 and 12:00" once and
            // later calls find nothing left to replace.
            selectedTimeSlot = selectedTimeSlot.replace("-", "and");
            selectedTimeSlot = selectedTimeSlot.replace("to", "and");
            windowText = selectedDate + " between " + selectedTimeSlot;
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
        return windowText;
    }

    /**
     * Switches between the list and the empty state and returns true when the cart is empty or the
     * list is null; setupRewards uses the result to skip rewards setup for an empty cart.
     */
    final boolean updateEmptyState() {
        if (cartItems != null) {
            if (cartItems.size() == 0) {
                showEmptyCartState();
                // An empty cart resets the delivery check so the button, which now reads "start
                // shopping", is not blocked by an alert.
                deliveryOptionsValid = true;
                return true;
            } else {
                // A non-empty cart restores the list and the checkout text that showEmptyCartState
                // replaced.
                cartScroll.setVisibility(View.VISIBLE);
                emptyCartLayout.setVisibility(View.GONE);
                checkoutButton.setText(checkoutButtonText);
                checkoutButton.setTypeface(Constants.TYPEFACE_DEFAULT);
                return false;
            }
        } else {
            // A null list is shown as empty but leaves deliveryOptionsValid as it was.
            showEmptyCartState();
            return true;
        }
    }

    /**
     * Hides the list, shows the empty layout and turns the checkout button into a "start shopping"
     * button; checkoutForPlatform sends an empty cart to the home screen.
     */
    private void showEmptyCartState() {
        cartScroll.setVisibility(View.GONE);
        emptyCartLayout.setVisibility(View.VISIBLE);
        checkoutButton.setText(getResources().getString(R.string.start_shopping_button_title));
        checkoutButton.setTypeface(Constants.TYPEFACE_DEFAULT);
        try {
            // The empty-state image is loaded only when a URL is configured; otherwise the
            // layout's own image stays.
            if (!Constants.EMPTY_STATE_CART_PAGE.isEmpty()) {
                Glide.with(this).load(Constants.EMPTY_STATE_CART_PAGE)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(emptyCartImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes deliveryOptionsValid from the current cart; updateCartWithDeliveryInfo posts this
     * to the main thread after updating the items.
     */
    private void refreshDeliveryOptions() {
        updateDeliveryAvailability(cartItems);
    }

    /**
     * Only the Zapiet delivery-options mode, without in-store pickup or local delivery, fetches
     * options from the cart database.
     */
    private void fetchDeliveryOptions(boolean priceTest) {
        if (!AppConfig.instorePickupLocalDeliveryEnabled && AppConfig.zapietDeliveryOptionsEnabled) {
            fetchDeliveryOptionsFromDb(priceTest);
        }
    }

    /**
     * Same text as getDeliveryWindowText with spaces turned into "+", for the cart permalink
     * attribute; for example "Mon between 10 and 12" becomes "Mon+between+10+and+12".
     */
    private String getDeliveryRequestText() {
        String deliveryText = "";
        try {
            deliveryText = getDeliveryWindowText();
            deliveryText = deliveryText.replaceAll(" ", "+");
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
        return deliveryText;
    }

    /**
     * Sets up the terms card: tints the checkbox, shows the checkbox only when terms are required,
     * and loads the translated terms HTML into a WebView whose links go through the app's
     * navigator.
     */
    private void setupTermsAndConditions(View view) {
        try {
            WebView termsWebView = view.findViewById(R.id.terms_webview);
            termsCardView = view.findViewById(R.id.terms_webview_container);
            termsCheckBox = view.findViewById(R.id.terms_conditions_check_box);
            // Tint lists need API 21; below that the checkbox keeps its default colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                Color.DKGRAY,
                                Color.parseColor(Constants.ACCENT_COLOR)
                        }
                );
                termsCheckBox.setButtonTintList(colorStateList);
            }
            // With terms required, tapping anywhere on the card checks the box, through
            // acceptTerms.
            if (termsEnabled) {
                termsCheckBox.setVisibility(View.VISIBLE);
                termsWebView.setVisibility(View.VISIBLE);
                termsCardView.setOnClickListener(this::acceptTerms);
            } else {
                // Without the requirement the checkbox is hidden but the terms text is still
                // shown.
                termsCheckBox.setVisibility(View.GONE);
                termsWebView.setVisibility(View.VISIBLE);
            }
            String termsText = TranslationUtils.getText(CartTranslations.INSTANCE.getTermsHtml(), "");
            if (termsText.length() > 0) {
                // Backslashes are removed from the translated HTML before loading.
                String cleaned = termsText.replace("\\", "");
                termsCardView.setVisibility(View.VISIBLE);
                // The HTML is passed as base64 so characters like '#' and '%' inside it are not
                // read as URL syntax by loadData.
                termsWebView.loadData(Base64.encodeToString(cleaned.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                        "text/html; charset=utf-8", "base64");
                termsWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        super.onReceivedSslError(view, handler, error);
                    }

                    // Link taps are handed to Navigator.handleUri and true is returned so the
                    // terms view never navigates away itself.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            URI uri = new URI(url);
                            Navigator.handleUri(uri, context, activity, "Product Description", "");
                        } catch (URISyntaxException e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        } catch (Exception e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        }
                        return true;
                    }

                    // Same handling for the request-based callback, which reports its URL only on
                    // API 21 and up.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                URI uri = new URI(request.getUrl().toString());
                                Navigator.handleUri(uri, context, activity, "Product Description", "");
                            }
                        } catch (URISyntaxException e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        } catch (Exception e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
            } else {
                // No terms text hides the whole card.
                termsCardView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
            // Any setup failure also hides the card, so a half-built terms section is not shown.
            termsCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the sections that need the network; offline, it shows a retry dialog whose action
     * string "StoreCreditAndCrossSell" brings onRetry back here.
     */
    public void setupOptionalSections(View view) {
        if (MyApplicationKt.isNetworkAvailable()) {
            // The Zapiet helper is created here, so it does not exist until this first runs
            // online; refreshStoreSelection logs the failure in that case.
            setupTermsAndConditions(view);
            createZapietHelper();
            setupRewards();
            setupCrossSell(view);
            // A device without an assigned price-testing variant gets one; a device with one has
            // that variant tracked again.
            if (AppConfig.isPriceTestingEnabled) {
                if (PriceTesting.getAssignedVariant(context).isEmpty()) {
                    PriceTesting.assignVariant(context);
                } else {
                    PriceTesting.trackAssignedVariant(context);
                }
            }
        } else {
            SessionUtils.showNoInternetDialog(activity, CartFragmentNew.this,
                    "StoreCreditAndCrossSell");
        }
    }

    /**
     * Shows a non-cancelable loading dialog that stays until dismissProgressPopup is called.
     */
    private void showLoadingPopup() {
        try {
            // Only one dialog exists at a time; overlapping calls reuse it, so one dismiss closes
            // it for all of them.
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
            // The layout is inflated without a parent because the dialog, not a view group, owns
            // it.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.template_progress_popup, null, false);

            FontTextView progressText = popupView.findViewById(R.id.loading_textview);
            progressText.setText(TranslationUtils.getText(CommonTranslations.INSTANCE.getLoadingDetailsText(),
                    getResources().getString(R.string.loading_details_text)));
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setView(popupView);
            // Back and outside taps cannot close it, so every path that opens it must reach
            // dismissProgressPopup.
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when no dialog is showing; failures while dismissing are only printed.
     */
    private void dismissProgressPopup() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests cross-sell data for the cart's products and shows either a horizontal product list
     * or, when the reply marks itself as widgets, vertical widget lists appended to recentsLayout.
     */
    private void setupCrossSell(View view) {
        final ProgressWheel crossSellProgress = view.findViewById(R.id.crosssell_progress_wheel);
        final HorizontalRecyclerView crossSellList = view.findViewById(R.id.crosssell_listview);
        final LinearLayout crossSellContent = view.findViewById(R.id.content_container);
        final FrameLayout linHorizontalList = view.findViewById(R.id.linear_horrizontal_list);
        TextView recommendedProductsText = view.findViewById(R.id.cross_sell_title);
        // The content stays hidden until a non-empty product list arrives.
        crossSellContent.setVisibility(View.GONE);
        crossSellList.setHasFixedSize(true);
        if (AppConfig.crossSellEnabled) {
            linHorizontalList.setVisibility(View.VISIBLE);
            recommendedProductsText.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getCrossSellTitle(),
                    getResources().getString(R.string.cross_sell_title) + ":"));
            recommendedProductsText.setTypeface(Constants.TYPEFACE_DEFAULT);
            crossSellProgress.spin();
            crossSellProgress.setVisibility(View.VISIBLE);
            // Product ids come from the cart database, not from cartItems, so this works before
            // the list is loaded.
            cartProductIds = DatabaseHelper.getCartProductIds(localDatabase);
            String url;
            try {
                // Logged-in users add their customer id; if reading the user fails, the catch
                // below builds the same request without it.
                if (UserManager.getCurrentUser() != null) {
                    url = Constants.BASE_API_URL + "/v3/cross-sell?appid="
                            + Constants.APP_ID + "&pagetype=cart&deviceid="
                            + DeviceUtils.getDeviceId(context) + "&customerid="
                            + UserManager.getCurrentUser().id
                            + "&cartproductids=" + cartProductIds + "&language_code=" + TranslationUtils.getLanguageCode();
                } else {
                    url = Constants.BASE_API_URL + "/v3/cross-sell?appid="
                            + Constants.APP_ID + "&pagetype=cart&deviceid="
                            + DeviceUtils.getDeviceId(context)
                            + "&cartproductids=" + cartProductIds + "&language_code=" + TranslationUtils.getLanguageCode();
                }
            } catch (Exception e) {
                url = Constants.BASE_API_URL + "/v3/cross-sell?appid="
                        + Constants.APP_ID + "&pagetype=cart&deviceid="
                        + DeviceUtils.getDeviceId(context)
                        + "&cartproductids=" + cartProductIds + "&language_code=" + TranslationUtils.getLanguageCode();
                e.printStackTrace();
            }
            ApiClient.get(url, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    crossSellProgress.stopSpinning();
                    crossSellProgress.setVisibility(View.GONE);
                    try {
                        // A reply without "widget" only stops the progress wheel; nothing else is
                        // shown.
                        if (jsonObject.has("widget")) {
                            if (!jsonObject.getBoolean("widget")) {
                                // A null or empty product list hides the whole cross-sell section.
                                List<Product> itemList = ResponseParser.parseProducts(jsonObject);
                                if (itemList == null) {
                                    linHorizontalList.setVisibility(View.GONE);
                                    return;
                                }
                                if (itemList.size() == 0) {
                                    linHorizontalList.setVisibility(View.GONE);
                                    return;
                                }
                                crossSellContent.setVisibility(View.VISIBLE);
                                crossSellList.setItems(itemList, R.color.transparent);
                                // Only taps are handled; each opens the product's details with
                                // "Cross Sell Cart" as the source.
                                crossSellList.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {
                                    @Override
                                    public void onItemClicked(int position) {
                                        Intent intent;
                                        try {
                                            intent = new Intent(activity, ProductDetailsActivity.class);
                                            Product item = itemList.get(position);
                                            intent.putExtra("source", "Cross Sell Cart");
                                            intent.putExtra("productID", item.getProductID());
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            MyApplicationKt.logException(e, true);
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onItemShown(int PositionValue) {
                                    }

                                    @Override
                                    public void onQuantityChanged(Product cartItem, boolean isQuantityIncrease) {
                                    }

                                    @Override
                                    public void onAddToCart(Product selectedCartItem) {
                                    }
                                });
                            } else {
                                // The widget branch builds a new non-scrolling vertical
                                // RecyclerView so it scrolls inside the cart's NestedScrollView.
                                final ArrayList<Product.Widget> list = ResponseParser.parseWidgets(jsonObject);
                                final RecyclerView recyclerView = new RecyclerView(context);
                                if (list != null && list.size() > 0) {
                                    WidgetAdapter adapter = new WidgetAdapter(context, list, "cart");
                                    recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                                    recyclerView.setNestedScrollingEnabled(false);
                                    recyclerView.setAdapter(adapter);
                                    // The list is added to recentsLayout on each successful call.
                                    recentsLayout.addView(recyclerView);
                                    recentsLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        MyApplicationKt.logException(e, true);
                        e.printStackTrace();
                    }
                }

                // A failed request hides the section.
                @Override
                public void onError(String errorMessage) {
                    crossSellProgress.stopSpinning();
                    crossSellProgress.setVisibility(View.GONE);
                    linHorizontalList.setVisibility(View.GONE);
                }
            });
        } else {
            linHorizontalList.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the translated delivery labels and, on Shopify only, sets up the area spinner and the
     * date and slot pickers according to the region and slot flags.
     */
    private void setupDeliveryLabels() {
        try {
            String date = TranslationUtils.getText(CartTranslations.INSTANCE.getChooseDateHint(),
                    getResources().getString(R.string.choose_date_hint));
            dateText.setText(date);
            String option = TranslationUtils.getText(CartTranslations.INSTANCE.getDeliveryAreaSlotTitle(),
                    getResources().getString(R.string.delivery_area_slot_title));
            deliveryOptionText.setText(option);
            String region = TranslationUtils.getText(CartTranslations.INSTANCE.getDeliveryTimeSlotTitle(),
                    getResources().getString(R.string.delivery_time_slot_title));
            deliveryRegionText.setText(region);
            // Areas, dates and slots are only set up on Shopify; other platforms keep the layout's
            // defaults.
            if (Constants.STORE_PLATFORM.equals("Shopify")) {
                if (AppConfig.deliveryRegionEnabled) {
                    setupAreaSpinner();
                } else {
                    areaLayout.setVisibility(View.GONE);
                }
                // With slots enabled, the date label opens the picker and the slot spinner writes
                // selectedTimeSlot.
                if (AppConfig.deliverySlotEnabled) {
                    try {
                        // The optional "delivery_slot_header_bold" config turns the header bold; a
                        // missing key keeps the default typeface.
                        if (defaultPagesConfig.getJSONObject("config").has("delivery_slot_header_bold")) {
                            if (defaultPagesConfig.getJSONObject("config").getBoolean("delivery_slot_header_bold")) {
                                deliveryOptionText.setTypeface(Constants.TYPEFACE_BOLD);
                            }
                        }
                    } catch (JSONException e) {
                        MyApplicationKt.logException(e, true);
                        e.printStackTrace();
                    }
                    // The slot list stays hidden until a date with slots is chosen.
                    timeSlotLayout.setVisibility(View.GONE);
                    // With regions on, delivery options wait for an area choice; without them they
                    // show at once.
                    if (AppConfig.deliveryRegionEnabled) {
                        deliveryOptionsLayout.setVisibility(View.GONE);
                    } else {
                        deliveryOptionsLayout.setVisibility(View.VISIBLE);
                    }
                    dateText.setOnClickListener(this::showDatePicker);
                    timeSlotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            // The position is checked against INVALID_POSITION only; timeSlotItems
                            // mirrors the adapter list set in showDeliverySlots.
                            if (position != AdapterView.INVALID_POSITION && timeSlotItems != null) {
                                selectedTimeSlot = timeSlotItems.get(position);
                            } else {
                                selectedTimeSlot = "";
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                } else {
                    // Slots disabled hides the whole slots section.
                    deliverySlotsLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Binds every view, reads the cart page flags and config, wires the listeners, and starts the
     * background loads; onViewCreated calls it once per created view.
     */
    public void bindViews(View view) {
        // A database left open by an earlier view is closed before a new one opens.
        if (localDatabase != null) {
            localDatabase.close();
        }
        localDatabase = new LocalDatabase(this.context);
        webView = view.findViewById(R.id.webview);
        cartScroll = view.findViewById(R.id.cart_items_scrollview);
        cartListView = view.findViewById(R.id.cartlist);
        checkoutButton = view.findViewById(R.id.checkout_button);
        emptyCartLayout = view.findViewById(R.id.empty_cart_layout);
        wishlistLayout = view.findViewById(R.id.wishlist_layout);
        topTotalText = view.findViewById(R.id.top_total_textview);
        bottomTotalText = view.findViewById(R.id.bottom_total_textview);
        discountTotalText = view.findViewById(R.id.discount_total_textview);
        mrpTotalText = view.findViewById(R.id.mrp_total_textview);
        itemsCountText = view.findViewById(R.id.items_count_textview);
        dateText = view.findViewById(R.id.date_text);
        timeSlotSpinner = view.findViewById(R.id.time_slot_spinner);
        timeSlotLayout = view.findViewById(R.id.time_slot_layout);
        areaLayout = view.findViewById(R.id.area_layout);
        areaSpinner = view.findViewById(R.id.area_spinner);
        notesLayout = view.findViewById(R.id.notes_layout);
        commentsEditText = view.findViewById(R.id.add_comments_edit);
        cartTotalText = view.findViewById(R.id.cart_total_text);
        finalPayableText = view.findViewById(R.id.final_payable_text);
        discountText = view.findViewById(R.id.discount_text);
        rewardsCheckBox = view.findViewById(R.id.check_box);
        rewardsCard = view.findViewById(R.id.checkbox_rewards);
        emptyCartTitle = view.findViewById(R.id.empty_cart_title_textview);
        emptyCartDescription = view.findViewById(R.id.empty_cart_description_textview);
        priceDetailText = view.findViewById(R.id.tv_price_detail_text);
        // Fresh lists for areas and slots; the spinners and their listeners index into these.
        areas = new ArrayList<>();
        timeSlotItems = new ArrayList<>();
        deliveryOptionsLayout = view.findViewById(R.id.delivery_options_layout);
        deliverySlotsLayout = view.findViewById(R.id.deliveryslots_layout);
        deliveryOptionText = view.findViewById(R.id.delivery_option_textview);
        deliveryRegionText = view.findViewById(R.id.delivery_region_textview);
        emptyCartImage = view.findViewById(R.id.empty_cart_imageview);
        recentsLayout = view.findViewById(R.id.recents_layout);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        minValueView = view.findViewById(R.id.cart_minimum_value_view);
        minValueText = view.findViewById(R.id.tv_cart_minimum_value);
        shippingProtectionSwitch = view.findViewById(R.id.switchWidget);
        shippingChargeText = view.findViewById(R.id.tvShippingProtectionCharge);
        routeProgressWheel = view.findViewById(R.id.route_progress_wheel);
        routeLayout = view.findViewById(R.id.rlRoute);
        routeLogo = view.findViewById(R.id.ivRoute);
        shippingProtectionCard = view.findViewById(R.id.cvShippingProtection);
        wishlistArrow = view.findViewById(R.id.ivWishListArrow);
        zipcodeParent = view.findViewById(R.id.cart_zipcode_validator_parent);
        // The zipcode field takes digits only.
        zipcodeEditText = view.findViewById(R.id.zipcode_validator_edittext);
        zipcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipcodeButton = view.findViewById(R.id.zipcode_validate_button);
        specialInstructionWebView = view.findViewById(R.id.wv_cart_special_instruction);
        specialInstructionParent = view.findViewById(R.id.fL_webview_parent);
        topTotalView = view.findViewById(R.id.fl_top_total_cart_view);
        priceDetailCard = view.findViewById(R.id.cv_price_detail_parent);
        // Custom delivery and stacked discount are set up before the rest so their widgets exist
        // before the checkout flags are read.
        setupCustomDelivery(view);
        setupStackDiscount(view);
        // Both branches first delete the hidden protection row, so turning the switch on never
        // leaves two rows; totals are then recomputed from the database.
        shippingProtectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DatabaseHelper.deleteByAttributes(localDatabase, getHiddenRouteProductJson());
                    DatabaseHelper.addToCart(shippingProtectionProduct,
                            MyApplicationKt.application.getSessionManager().getCartId(), context);
                    cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                    updateCartTotals();
                } else {
                    DatabaseHelper.deleteByAttributes(localDatabase, getHiddenRouteProductJson());
                    cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                    updateCartTotals();
                }
            }
        });
        // Cookies are accepted for the checkout WebView.
        CookieManager.getInstance().setAcceptCookie(true);
        final Calendar calendar = Calendar.getInstance();
        // A dialog exists from the start so the date label works before the calendar reply
        // arrives; loadDeliveryCalendar replaces it.
        datePickerDialog = DatePickerDialog.newInstance(
                (view1, year, monthOfYear, dayOfMonth) -> onDateSelected(view1, year, monthOfYear, dayOfMonth),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        // Loads the general calendar with no region and no loading popup.
        loadDeliveryCalendar(null);
        SnowfallView snowfallView = view.findViewById(R.id.snowfall_view);
        SnowfallView snowfallValentine = view.findViewById(R.id.snowfall_view_valentine);
        // Christmas takes priority over Valentine when both are enabled; with neither, the
        // layout's defaults stay.
        if (AppConfig.christmasEnabled) {
            snowfallView.setVisibility(View.VISIBLE);
            snowfallValentine.setVisibility(View.GONE);
        } else if (AppConfig.valentineEnabled) {
            snowfallView.setVisibility(View.GONE);
            snowfallValentine.setVisibility(View.VISIBLE);
        }

        progressPopupView = (
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.template_progress_popup, null, false);
        localDatabase.close();
        localDatabase = new LocalDatabase(context);
        // The list starts empty and is filled from the database in setupCartList during onResume.
        cartItems = new ArrayList<>();
        zapietCartItems = new ArrayList<>();
        FontTextView toolbarTitle = view.findViewById(R.id.text_view_toolbar_title);

        toolbarTitle.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getCartTitle(),
                getResources().getString(R.string.title_activity_cart)));
        cartTotalText.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getCartTotalText(),
                getResources().getString(R.string.cart_total_text)));
        itemsCountText.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getCartItemsTitle(),
                getResources().getString(R.string.cart_items_title)));
        finalPayableText.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getFinalPayableText(),
                getResources().getString(R.string.final_payable_text)));
        discountText.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getCartDiscountsText(),
                getResources().getString(R.string.cart_discounts_text)));
        commentsEditText.setHint(TranslationUtils.getText(CartTranslations.INSTANCE.getAddCommentsHint(),
                getResources().getString(R.string.add_comments_text)));
        commentsEditText.setTypeface(Constants.TYPEFACE_DEFAULT);
        emptyCartTitle.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getEmptyCartTitle(),
                getResources().getString(R.string.empty_cart_title)));
        emptyCartDescription.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getEmptyCartActionText(),
                getResources().getString(R.string.empty_cart_action_text)));
        priceDetailText.setText(TranslationUtils.getText(OrderTranslations.INSTANCE.getPriceDetailsText(),
                getResources().getString(R.string.price_details_text)));

        // The translated checkout text is kept so updateEmptyState can restore it after the empty
        // state replaced it.
        try {
            checkoutButtonText = TranslationUtils.getText(CartTranslations.INSTANCE.getCheckoutButtonTitle(),
                    getResources().getString(R.string.checkout_button_title));
            if (checkoutButtonText.length() > 0) {
                checkoutButton.setText(checkoutButtonText);
                checkoutButton.setTypeface(Constants.TYPEFACE_DEFAULT);
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }

        // Same accent tint as the terms checkbox, again only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.DKGRAY,
                            Color.parseColor(Constants.ACCENT_COLOR)
                    }
            );
            rewardsCheckBox.setButtonTintList(colorStateList);
        }

        // Order notes show only when enabled and the platform is Shopify.
        if (AppConfig.orderNotesEnabled && Constants.STORE_PLATFORM.equals("Shopify")) {
            notesLayout.setVisibility(View.VISIBLE);
        } else {
            notesLayout.setVisibility(View.GONE);
        }

        // The network country code drives free-shipping thresholds and is cleared by the area
        // retry.
        TelephonyManager tm = (TelephonyManager) activity.
                getSystemService(Context.TELEPHONY_SERVICE);
        CartActivity.countryIso = tm.getNetworkCountryIso();

        try {
            // Each flag changes its default only when its key is present, so missing keys keep the
            // values set at the fields.
            defaultPagesConfig = Constants.DEFAULT_PAGES_JSON.getJSONObject("cart_page");
            if (defaultPagesConfig != null) {
                if (defaultPagesConfig.getJSONObject("flags").has("cartMinValuePopupEnabled")) {
                    minValuePopupEnabled = defaultPagesConfig.getJSONObject("flags").getBoolean("cartMinValuePopupEnabled");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("checkout_disabled")) {
                    checkoutDisabled = defaultPagesConfig.getJSONObject("flags").getBoolean("checkout_disabled");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("alrKRCheckout")) {
                    krCheckoutFlag = defaultPagesConfig.getJSONObject("flags").getBoolean("alrKRCheckout");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("add_wishlist_enabled")) {
                    wishlistEnabled = defaultPagesConfig.getJSONObject("flags").getBoolean("add_wishlist_enabled");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("alternate_checkout_flow")) {
                    alternateCheckoutFlow = defaultPagesConfig.getJSONObject("flags").getBoolean("alternate_checkout_flow");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("force_encode_cartitems")) {
                    forceEncodeCartItems = defaultPagesConfig.getJSONObject("flags").getBoolean("force_encode_cartitems");
                }

                // This flag writes a shared AppConfig value rather than a field of this fragment.
                if (defaultPagesConfig.getJSONObject("flags").has("show_line_price")) {
                    AppConfig.showLineItemPriceInCart = defaultPagesConfig.getJSONObject("flags").getBoolean("show_line_price");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("tc_checkbox_enabled")) {
                    termsEnabled = defaultPagesConfig.getJSONObject("flags").getBoolean("tc_checkbox_enabled");
                }

                if (defaultPagesConfig.getJSONObject("config").has("page_title")) {
                    defaultPagesConfig.getJSONObject("config").getString("page_title");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("special_instruction_enabled")) {
                    specialInstructionEnabled = defaultPagesConfig.getJSONObject("flags").getBoolean("special_instruction_enabled");
                }

                if (defaultPagesConfig.getJSONObject("flags").has("free_shipping_hint_enabled")) {
                    freeShippingHint = defaultPagesConfig.getJSONObject("flags").getBoolean("free_shipping_hint_enabled");
                }

                // Picks the free-shipping threshold for the network country, falling back to
                // "rest_of_the_world".
                if (defaultPagesConfig.getJSONObject("config").has("free_shipping_min_cart_value")) {
                    JSONObject minShipping = defaultPagesConfig.getJSONObject("config").getJSONObject("free_shipping_min_cart_value");

                    // With no country code, or no "countries" list, the fallback value is used.
                    if (!CartActivity.countryIso.isEmpty()) {
                        if (minShipping.has("countries")) {
                            JSONArray arr = minShipping.getJSONArray("countries");

                            // Each non-matching entry sets the fallback, and the first matching
                            // entry overwrites it and stops the loop; so with entries "yy", "xx"
                            // and country "xx", the fallback is set once and then replaced by the
                            // "xx" value.
                            for (int i = 0; i < arr.length(); i++) {
                                if (arr.getJSONObject(i).getString("countryCode").equals(CartActivity.countryIso)) {
                                    String value = arr.getJSONObject(i).getString("value");
                                    // An empty configured value stores -1, which hides the hint.
                                    if (value.isEmpty()) {
                                        freeShippingMin = -1f;
                                    } else {
                                        // With multiple currencies the threshold is converted the
                                        // same way the cart total is in updateCartTotals, so the
                                        // two compare in the same currency.
                                        if (!AppConfig.multiCurrencyEnabled) {
                                            freeShippingMin = Float.parseFloat(value);
                                        } else {
                                            freeShippingMin = convertCurrency(Float.parseFloat(value));
                                        }
                                    }
                                    break;
                                } else {
                                    parseFreeShippingMin(minShipping);
                                }
                            }
                        } else {
                            parseFreeShippingMin(minShipping);
                        }
                    } else {
                        parseFreeShippingMin(minShipping);
                    }
                }
            }

        } catch (JSONException e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }

        try {
            // Checkout starts in onCheckoutButtonClicked; the wishlist row is wired only when the
            // flag allows it.
            checkoutButton.setOnClickListener(this::onCheckoutButtonClicked);
            if (wishlistEnabled) {
                wishlistLayout.setOnClickListener(this::openWishlist);
                // Right-to-left layouts get a left-pointing arrow.
                if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    wishlistArrow.setImageResource(R.drawable.ic_arrow_left);
                }
                wishlistLayout.setVisibility(View.VISIBLE);
            } else {
                wishlistLayout.setVisibility(View.GONE);
            }
            ((GradientDrawable) checkoutButton.getBackground()).setColor(Color.parseColor(Constants.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }

        // Only KartRocket needs the checkout WebView set up; WooCommerce and Shopify skip it.
        if (!Constants.STORE_PLATFORM.equals("WooCommerce") && !Constants.STORE_PLATFORM.equals("Shopify")) {
            if (Constants.STORE_PLATFORM.equals("KartRocket")) {
                setupWebView();
            }
        }

        // Fetches Zapiet delivery options for the current cart when that mode is on.
        fetchDeliveryOptions(true);
        setupOptionalFields(view);
        setupOptionalSections(view);
        setupZipcodeValidator();
        // The special instructions HTML loads only when its flag is on.
        if (specialInstructionEnabled) {
            loadSpecialInstruction();
        }
        // Zero means no limit on the notes length.
        if (Constants.ADD_NOTES_CHARACTER_MAX != 0) {
            commentsEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.ADD_NOTES_CHARACTER_MAX)});
        }
    }

    /**
     * Shows the clear-cart row, at the top or the bottom depending on the swap flag, when the
     * "empty_cart" flag or developer mode allows it.
     */
    void setupOptionalFields(View view) {
        FrameLayout clearCartLayout;
        TextView clearCartText;
        CardView clearCartButton;
        TextView clearCartButtonText;
        if (AppConfig.swapClearCartButtonEnabled) {
            clearCartLayout = view.findViewById(R.id.clear_cart_view_top);
            clearCartText = view.findViewById(R.id.tv_clearcart_top);
            clearCartButton = view.findViewById(R.id.empty_cart_button_top);
            clearCartButtonText = view.findViewById(R.id.tvClearCart_top);
        } else {
            clearCartLayout = view.findViewById(R.id.clear_cart_view);
            clearCartText = view.findViewById(R.id.tv_clearcart);
            clearCartButton = view.findViewById(R.id.empty_cart_button);
            clearCartButtonText = view.findViewById(R.id.tvClearCart);
        }
        // Hidden by default; a missing page config returns early and keeps it hidden.
        clearCartLayout.setVisibility(View.GONE);
        try {
            if (defaultPagesConfig == null) {
                return;
            }
            // A missing "empty_cart" key counts as false.
            boolean emptyCartEnabled = defaultPagesConfig.getJSONObject("flags").has("empty_cart")
                    ? defaultPagesConfig.getJSONObject("flags").getBoolean("empty_cart") : false;
            if (!emptyCartEnabled && !AppConfig.developerModeEnabled) {
                clearCartLayout.setVisibility(View.GONE);
            } else {
                // Falls back to a built-in English prompt when the config has no text, before
                // translation.
                String clearCartMessage = defaultPagesConfig.getJSONObject("config").has("empty_cart_text")
                        ? defaultPagesConfig.getJSONObject("config").getString("empty_cart_text")
                        : "Want to clear your Cart";
                clearCartText.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getClearCartText(),
                        clearCartMessage));
                clearCartButtonText.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getClearCartButtonTitle(),
                        getResources().getString(R.string.clear_cart_button_title)));
                clearCartLayout.setVisibility(View.VISIBLE);
                clearCartButton.setCardBackgroundColor(Color.parseColor(Constants.BUY_BUTTON_COLOR));
                clearCartButton.setOnClickListener(this::onClearCartClicked);
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Checks the custom delivery choice: delivery needs a barangay and a date, pickup needs a date
     * and a time. Missing data, or any exception, ends at the "select a service option" toast and
     * returns false.
     */
    boolean validateCustomDelivery() {
        try {
            if (customDeliveryData != null) {
                // Any service option other than delivery is checked as pickup.
                if (customDeliveryData.getServiceOption().equals(customDeliveryUi.getDELIVERY())) {
                    if (customDeliveryData.getSelectedBarangay().isEmpty()) {
                        SessionUtils.showErrorToast(getActivity(),
                                TranslationUtils.getText(CartTranslations.INSTANCE.getSelectBarangayAlert(),
                                        context.getResources().getString(R.string.cart_page_alert_select_your_barangay)));
                        return false;
                    }
                    if (customDeliveryData.getDate().isEmpty()) {
                        SessionUtils.showErrorToast(getActivity(),
                                TranslationUtils.getText(CartTranslations.INSTANCE.getSelectDeliveryDateAlert(),
                                        context.getResources().getString(R.string.cart_page_alert_select_delivery_date)));
                        return false;
                    }
                } else {
                    if (customDeliveryData.getDate().isEmpty()) {
                        SessionUtils.showErrorToast(getActivity(),
                                TranslationUtils.getText(CartTranslations.INSTANCE.getSelectPickupDateAlert(),
                                        context.getResources().getString(R.string.cart_page_alert_select_pickup_date)));
                        return false;
                    }
                    if (customDeliveryData.getPickuptime().isEmpty()) {
                        SessionUtils.showErrorToast(getActivity(),
                                TranslationUtils.getText(CartTranslations.INSTANCE.getSelectPickupTimeAlert(),
                                        context.getResources().getString(R.string.cart_page_alert_select_pickup_time)));
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SessionUtils.showErrorToast(requireActivity(),
                TranslationUtils.getText(CartTranslations.INSTANCE.getSelectServiceOptionAlert(),
                        context.getResources().getString(R.string.cart_page_alert_select_service_option)));
        return false;
    }

    /**
     * Loads the cart from the database, shows it, and wires the list callbacks for removal,
     * changes, clearing and quantity; then starts the configured refresh.
     */
    private void setupCartList() {
        try {
            // Nothing is loaded when the database is not ready, so the list keeps its previous
            // content.
            if (localDatabase.isReady()) {
                cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                updateEmptyState();
                cartListView.setOnItemClickListener((parent, view, position, id) -> {
                });
                cartListView.setCartListener(new CartListView.CartListener() {
                    // Removal asks for confirmation; on confirm the item leaves the database, the
                    // cache, this list and the screen, and the badge and analytics are updated.
                    @Override
                    public void onRemoveClicked(Product cartItem, int productPosition) {
                        try {
                            AlertPopup alertPopup = new AlertPopup();
                            alertPopup.setListener(new AlertPopup.Listener() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        // A position of -1 means the list could not place the
                                        // item, so nothing is removed.
                                        if (productPosition != -1) {
                                            DatabaseHelper.removeCartItem(cartItem);
                                            CartCache.remove(cartItem);
                                            CartCache.persist(context);
                                            cartItems.remove(productPosition);
                                            cartItem.updateHiddenProductInDB(cartItems, Product.DbAction.DELETE);
                                            cartListView.setItems(cartItems, storeItems, activity);
                                            // If only the hidden shipping protection row is left,
                                            // it is removed too, so the cart shows as empty and
                                            // not as a protection-only order.
                                            if (AppConfig.isShippingProtectionEnabled) {
                                                if (DatabaseHelper.containsAttributes(localDatabase, getHiddenRouteProductJson())
                                                        && cartItems.size() == 1) {
                                                    DatabaseHelper.deleteByAttributes(localDatabase, getHiddenRouteProductJson());
                                                    cartItems.clear();
                                                }
                                            }
                                            updateEmptyState();
                                            SessionUtils.updateCartBadge(context, activity);
                                            AnalyticsUtils.trackRemoveFromCart(context, cartItem);
                                        }
                                    } catch (Exception e) {
                                        MyApplicationKt.logException(e, true);
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            String msg = getResources().getString(R.string.ur_about_to_remove_message)
                                    + cartItem.getName() + getResources().getString(R.string.are_you_sure_message);
                            // The translated confirmation replaces "{{PRODUCT_NAME}}" with the
                            // item name; the built-in text already contains it.
                            String instancedMessage = TranslationUtils.getText(
                                    CartTranslations.INSTANCE.getRemoveItemConfirmation(), msg)
                                    .replace("{{PRODUCT_NAME}}", cartItem.getName());
                            alertPopup.showConfirm(activity, "", instancedMessage);
                        } catch (Exception e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        }
                    }

                    // Called when the list changes its items; the fragment adopts the list and
                    // reloads protection when a refresh is pending.
                    @Override
                    public void onCartChanged(List<Product> items) {
                        cartItems = items;
                        // Totals are recalculated for an empty cart too, as setItems reports it
                        updateEmptyState();
                        updateCartTotals();
                        // onResume sets this flag, and configureShippingProtection clears it, so
                        // the quote loads once per resume and not on every change.
                        if (CartActivity.refreshShippingProtection) {
                            configureShippingProtection();
                        }
                    }

                    @Override
                    public void onItemClicked(Product item) {
                        Navigator.openProduct(activity, item.productID, "Cart Page");
                    }

                    @Override
                    public void onCartCleared() {
                        DatabaseHelper.clearCart(localDatabase);
                        AnalyticsUtils.trackClearCart(context);
                        cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                        updateEmptyState();
                    }

                    @Override
                    public void onQuantityChanged(final List<Product> cartList) {
                        fetchDeliveryOptions(false);
                    }
                });
                // Shows the database items at once; the refreshes below update them when their
                // replies arrive.
                cartListView.setItems(cartItems, storeItems, activity);
                // Shopify refreshes stock and delivery info; other platforms refresh product
                // details and prices.
                if (AppConfig.refreshCartEnabled) {
                    if (Constants.STORE_PLATFORM.equals("Shopify")) {
                        refreshShopifyCart();
                    } else {
                        refreshCartProductInfo();
                    }
                }
                // Rewrites each item's variant id in place on Shopify when forced encoding is on.
                if (forceEncodeCartItems) {
                    if (Constants.STORE_PLATFORM.equalsIgnoreCase("Shopify")) {
                        setupShopifyVariantIds();
                    }
                }
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Disables checkout while the protection quote loads; the quote handler enables it again when
     * it shows a price.
     */
    private void configureShippingProtection() {
        if (AppConfig.isShippingProtectionEnabled) {
            checkoutButton.setEnabled(false);
            loadShippingProtection();
            // Cleared so later cart changes do not reload the quote until the next resume.
            CartActivity.refreshShippingProtection = false;
        } else {
            shippingProtectionCard.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_cart, container, false);
        return rootView;
    }

    /**
     * Context and activity are cached once here and used by every later step.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
    }

    /**
     * Binding happens once the view exists, so every findViewById call in bindViews succeeds.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * The database opened in bindViews is closed with the fragment, or when a new view binds its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localDatabase != null) {
            localDatabase.close();
        }
    }

    /**
     * The flag is stored before onResume so onResume sees the new state; showing the fragment
     * again re-runs its refresh.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        hiddenState = hidden;
        if (!hidden) {
            onResume();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Pauses the checkout WebView and its timers while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            webView.onPause();
            pauseWebView();
            webView.pauseTimers();
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause through reflection; failures are logged.
     */
    private void pauseWebView() {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause").invoke(webView, (Object[]) null);
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * While visible, tracks the screen, clears a checkout id left from an applied coupon,
     * refreshes the pickup store, and reloads the cart, rewards and delivery labels.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!hiddenState) {
            AnalyticsUtils.trackScreen("Cart", activity);
            try {
                PreferenceStore preferences = PreferenceStore.INSTANCE;
                // After a coupon was applied, the stored checkout id is dropped so
                // proceedWithCheckout creates a new checkout next time.
                if (Boolean.parseBoolean(preferences.get("COUPON_APPLIED", false).toString())) {
                    preferences.put("CHECKOUT_ID", "");
                    preferences.put("COUPON_APPLIED", false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshStoreSelection();
            try {
                if (localDatabase.isReady()) {
                    // Asks the next cart change to reload the shipping protection quote.
                    CartActivity.refreshShippingProtection = true;
                    setupCartList();
                    setupRewards();
                    setupDeliveryLabels();
                }
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
                // If reloading fails, the screen still switches to the right list or empty state.
                updateEmptyState();
            }
            try {
                webView.onResume();
                webView.resumeTimers();
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a stock reply: removes out-of-stock items from storage, reloads the cart, then
     * copies availability, weight and price onto matching items and lowers quantities to what is
     * available.
     */
    public void refreshCartAfterStockCheck(List<Product> stockCart) {
        try {
            boolean isOutOfStock = false;
            // Items are matched on a copy so the index i below points at the same item in
            // cartItems, which is not changed during this loop.
            List<Product> copyCartItems = new ArrayList<>();
            copyCartItems.addAll(cartItems);
            for (int i = 0; i < copyCartItems.size(); i++) {
                Product cartItem = copyCartItems.get(i);
                for (int k = 0; k < stockCart.size(); k++) {
                    // An item matches when both the product id and the normalized variant id match
                    // the reply.
                    if (cartItem.getProductID().equals(stockCart.get(k).getProductID())
                            && SessionUtils.normalizeVariantId(cartItem.getOptionString())
                            .equals(stockCart.get(k).getOptionString())) {
                        if (!stockCart.get(k).isStockAvailable) {
                            try {
                                DatabaseHelper.removeCartItem(cartItems.get(i));
                                CartCache.remove(cartItems.get(i));
                                CartCache.persist(context);
                                isOutOfStock = true;
                            } catch (Exception e) {
                                dismissProgressPopup();
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            try {
                // The list is reloaded so removed items are gone before the sync pass.
                cartItems = DatabaseHelper.getCartItems(localDatabase, "");
            } catch (Exception e) {
                dismissProgressPopup();
                e.printStackTrace();
            }

            for (int i = 0; i < cartItems.size(); i++) {
                for (int j = 0; j < stockCart.size(); j++) {
                    if (cartItems.get(i).getProductID().equals(
                            stockCart.get(j).getProductID())
                            && SessionUtils.normalizeVariantId(
                            cartItems.get(i).getOptionString()).equals(
                            stockCart.get(j).getOptionString())) {
                        cartItems.get(i).setAvailableQuantity(stockCart.get(j).getAvailableQuantity());
                        cartItems.get(i).setWeight(stockCart.get(j).weight);
                        cartItems.get(i).setOriginalSellingPrice(stockCart.get(j).getSellingPrice());
                        // A quantity above stock is lowered, for example 5 in the cart with 3
                        // available becomes 3.
                        if (cartItems.get(i).quantity.intValue() > stockCart.get(j).getAvailableQuantity().intValue()) {
                            cartItems.get(i).setQuantity(stockCart.get(j).getAvailableQuantity());
                        }
                        // Min/max limits from the reply are copied and checked again after the
                        // loop.
                        if (AppConfig.minMaxifyEnabled) {
                            applyInventoryLimits(stockCart.get(j), i, cartItems);
                        }
                    }
                }
            }
            if (AppConfig.minMaxifyEnabled) {
                SessionUtils.validateMinMaxify(false, context, cartItems, activity);
            }

            // The user is told when items were removed, and the empty state is rechecked.
            if (isOutOfStock) {
                SessionUtils.showSuccessToast(context, TranslationUtils.getText(
                        CartTranslations.INSTANCE.getProductsAutoRemovedMessage(),
                        getResources().getString(R.string.cart_products_auto_remove_message)));
                updateEmptyState();
            }
            cartListView.setItems(cartItems, storeItems, activity);
            cartListView.refresh();
            // Re-enables checkout, which refreshShopifyCart disabled, and closes its loading
            // popup.
            checkoutButton.setEnabled(true);
            dismissProgressPopup();
        } catch (Exception e) {
            dismissProgressPopup();
            e.printStackTrace();
        }
    }

    FontEditText zipcodeEditText;
    FontButton zipcodeButton;

    /**
     * Shows the zipcode row when the validator is enabled, with translated texts and the buy
     * color, and sends button taps to onZipcodeValidateClicked.
     */
    public void setupZipcodeValidator() {
        try {
            if (AppConfig.zipcodeValidatorEnabled) {
                zipcodeParent.setVisibility(View.VISIBLE);
                zipcodeButton.setTypeface(Constants.TYPEFACE_DEFAULT);
                zipcodeEditText.setTypeface(Constants.TYPEFACE_DEFAULT);
                zipcodeEditText.setHint(TranslationUtils.getText(CartTranslations.INSTANCE.getEnterPincodeHint(),
                        getResources().getString(R.string.enter_pincode_hint)));
                zipcodeButton.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getValidateButtonTitle(),
                        getResources().getString(R.string.cart_button_validate)));
                zipcodeButton.setAlpha(1.0f);
                zipcodeButton.setOnClickListener(this::onZipcodeValidateClicked);
                try {
                    ((GradientDrawable) zipcodeButton.getBackground()).setColor(Color.parseColor(Constants.BUY_BUTTON_COLOR));
                } catch (Exception e) {
                    MyApplicationKt.logException(e, true);
                    e.printStackTrace();
                }
            } else {
                zipcodeParent.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a price with the grouping, decimal places, rounding and currency template set for
     * the selected currency.
     */
    private String formatPrice(Float price, boolean noDecimals, boolean roundDown) {
        NumberFormat format;
        try {
            // A stored currency format replaces the app's price format before the template is
            // applied below.
            String currencyFormat = PreferenceStore.INSTANCE.get("selected_currency_format", "").toString();
            if (currencyFormat.length() > 0) {
                AppConfig.setPriceFormat(currencyFormat);
            }
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            // With a grouping separator, large numbers are grouped; for example 1234567.5 with ','
            // becomes "1,234,567.5" before decimals are fixed.
            if (PriceFormatter.groupingSeparator.length() > 0) {
                symbols.setGroupingSeparator(PriceFormatter.groupingSeparator.charAt(0));
                if (Constants.DEFAULT_COUNTRY.equalsIgnoreCase("IN")) {
                    format = new DecimalFormat("##,##,###.###", symbols);
                } else {
                    format = new DecimalFormat("#,###,###.###", symbols);
                }
            } else if (AppConfig.isCurrencyCommaEnabled()) {
                format = NumberFormat.getInstance(Locale.getDefault());
            } else {
                // Without grouping, 1234.5 prints as "1234.5".
                format = new DecimalFormat("##.###", symbols);
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, false);
            e.printStackTrace();
            format = new DecimalFormat("##.###");
        }
        // Keeps a leading zero, so 0.5 prints as "0.5".
        format.setMinimumIntegerDigits(1);
        if (noDecimals) {
            format.setMaximumFractionDigits(0);
            format.setMinimumFractionDigits(0);
        } else {
            int currencyDecimalPlaces = AppConfig.currencyDecimalPlaces;
            // -1 leaves the pattern's up to three decimals; 2 gives 12.5 as "12.50".
            if (currencyDecimalPlaces != -1) {
                format.setMaximumFractionDigits(currencyDecimalPlaces);
                format.setMinimumFractionDigits(AppConfig.currencyDecimalPlaces);
            }
        }
        // Rounding down with 2 decimals turns 12.349 into "12.34" instead of "12.35".
        if (roundDown) {
            format.setRoundingMode(RoundingMode.DOWN);
        }
        String formatted = format.format(price);
        try {
            // A template such as "Rs {{amount}}" gets the number in place; otherwise the left and
            // right price formats wrap it.
            if (AppConfig.getPriceFormat().contains("{{amount}}")) {
                formatted = AppConfig.getPriceFormat().replace("{{amount}}", formatted);
            } else {
                formatted = AppConfig.getPriceFormat() + formatted + AppConfig.getRightPriceFormat();
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, false);
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Fills the free-shipping banner: the text is "reached", "pending" or "exact" by comparing the
     * threshold with the cart value, then the cart value, missing amount and threshold
     * placeholders are filled.
     */
    private void updateMinCartValue(float cartValue) {
        try {
            String instancedText;
            // A null threshold leaves the banner unchanged; -1 hides it.
            if (freeShippingMin != null) {
                if (!freeShippingMin.equals(-1f)) {
                    minValueView.setVisibility(View.VISIBLE);
                    minValueView.setBackgroundColor(Color.parseColor(Constants.BUY_BUTTON_COLOR));
                    String freeShippingText;
                    // A threshold of 50 with a cart of 30 picks the pending text with a missing
                    // amount of 20; a cart of 60 picks the reached text.
                    if (freeShippingMin < cartValue) {
                        freeShippingText = TranslationUtils.getRawText(CartTranslations.INSTANCE.getFreeShippingReachedText());
                    } else if (freeShippingMin > cartValue) {
                        freeShippingText = TranslationUtils.getRawText(CartTranslations.INSTANCE.getFreeShippingPendingText());
                    } else {
                        freeShippingText = TranslationUtils.getRawText(CartTranslations.INSTANCE.getFreeShippingExactText());
                    }
                    // Single currency uses the shared formatter; multiple currencies use
                    // formatPrice with the selected currency format.
                    if (!AppConfig.multiCurrencyEnabled) {
                        instancedText = freeShippingText.replace(cartValueToken, PriceFormatter.format(cartValue));
                        if (freeShippingMin > cartValue) {
                            instancedText = instancedText.replace(differenceAmountToken, PriceFormatter.format(
                                    freeShippingMin - cartValue));
                        } else {
                            // The missing-amount placeholder is cleared when nothing is missing.
                            instancedText = instancedText.replace(differenceAmountToken, "");
                        }
                        instancedText = instancedText.replace(minCartValueToken, PriceFormatter.format(freeShippingMin));
                    } else {
                        instancedText = freeShippingText.replace(cartValueToken, formatPrice(
                                cartValue, false, false));
                        if (freeShippingMin > cartValue) {
                            instancedText = instancedText.replace(differenceAmountToken, formatPrice(
                                    freeShippingMin - cartValue, false, false));
                        } else {
                            instancedText = instancedText.replace(differenceAmountToken, "");
                        }
                        instancedText = instancedText.replace(minCartValueToken, formatPrice(
                                freeShippingMin, false, false));
                    }
                    // An empty translation hides the banner, so it is switched off by leaving the
                    // text blank.
                    if (instancedText.isEmpty()) {
                        minValueView.setVisibility(View.GONE);
                    } else {
                        minValueText.setText(instancedText);
                    }
                } else {
                    minValueView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, rejects an empty zipcode with a toast, and otherwise validates when
     * online.
     */
    private void onZipcodeValidateClicked(View view) {
        String enteredZipcode = zipcodeEditText.getText().toString().trim();
        KeyboardUtils.Companion.hideKeyboard(requireActivity());
        if (enteredZipcode.isEmpty()) {
            SessionUtils.showErrorToast(requireActivity(), TranslationUtils.getText(
                    CartTranslations.INSTANCE.getEnterZipcodeToast(),
                    getResources().getString(R.string.cart_page_toast_enter_zipcode)));
            return;
        }
        zipcodeEditText.clearFocus();
        validateZipcodeIfOnline();
    }

    /**
     * Offline, the retry dialog's "ValidateZipcode" action brings onRetry back here.
     */
    private void validateZipcodeIfOnline() {
        try {
            if (MyApplicationKt.isNetworkAvailable()) {
                onZipcodeAction();
            } else {
                SessionUtils.showNoInternetDialog(requireActivity(), this, "ValidateZipcode");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The zipcode button validates while the field is editable and clears it afterwards
    private void onZipcodeAction() {
        try {
            if (zipcodeEditText.isEnabled()) {
                checkZipcode();
            } else {
                resetZipcodeField();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the zipcode check and records the result: success marks it valid, locks the field and
     * saves it; any other status saves an empty zipcode.
     */
    public void checkZipcode() {
        String enteredZipcode = zipcodeEditText.getText().toString().trim();
        JSONObject zipcodeRequest = new JSONObject();
        try {
            zipcodeRequest.put("appid", Constants.APP_ID);
            zipcodeRequest.put("check_type", "products");
            zipcodeRequest.put("zipcode", enteredZipcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The popup is closed when the reply arrives.
        showLoadingPopup();
        ApiClient.validateZipcode(zipcodeRequest.toString(), new ApiClient.ProductsCallback() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                try {
                    // Marked checked for any reply, so a reply without "status" counts as checked
                    // while zipcodeValid keeps its old value.
                    zipcodeChecked = true;
                    dismissProgressPopup();
                    if (response.has("status")) {
                        try {
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                zipcodeValid = true;
                                setZipcodeValidated();
                                SessionUtils.saveZipcode(context, enteredZipcode);
                            } else {
                                zipcodeValid = false;
                                SessionUtils.saveZipcode(context, "");
                            }
                            // The server message is shown as a success or error toast according to
                            // the result.
                            if (response.has("message")) {
                                String message = response.getString("message");
                                if (zipcodeValid) {
                                    SessionUtils.showSuccessToast(requireActivity(), message);
                                } else {
                                    SessionUtils.showErrorToast(requireActivity(), message);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the field and the checked flag, so onCheckoutClicked asks for validation again before
     * checkout.
     */
    public void resetZipcodeField() {
        try {
            if (AppConfig.zipcodeValidatorEnabled) {
                zipcodeEditText.setText("");
                zipcodeChecked = false;
                setZipcodeFieldEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the button into "remove" and locks the field; onZipcodeAction then sees a disabled
     * field and resets it on the next tap.
     */
    private void setZipcodeValidated() {
        try {
            zipcodeButton.setText(TranslationUtils.getText(OrderTranslations.INSTANCE.getRemoveButtonTitle(),
                    getResources().getString(R.string.remove_button_title)));
            zipcodeButton.setTypeface(Constants.TYPEFACE_DEFAULT);
            zipcodeEditText.setAlpha(0.5f);
            try {
                ((GradientDrawable) zipcodeButton.getBackground()).setColor(Color.parseColor("#474747"));
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
            }
            zipcodeEditText.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the editable field and the validate button in the buy color.
     */
    private void setZipcodeFieldEnabled() {
        try {
            zipcodeButton.setText(TranslationUtils.getText(CartTranslations.INSTANCE.getValidateButtonTitle(),
                    getResources().getString(R.string.cart_button_validate)));
            zipcodeButton.setTypeface(Constants.TYPEFACE_DEFAULT);
            zipcodeEditText.setAlpha(1.0f);
            try {
                ((GradientDrawable) zipcodeButton.getBackground()).setColor(Color.parseColor(Constants.BUY_BUTTON_COLOR));
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
            }
            zipcodeEditText.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the rewards checkbox text: when the cart total exceeds the points, the max-points text
     * is used with both placeholders set to the points; otherwise the points text shows the total
     * against the points, for example 40 of 100.
     */
    public void updateRewardsText() {
        String rewardsText;
        if (totalPrice > rewardPoints) {
            rewardsText = TranslationUtils.getRawText(CartTranslations.INSTANCE.getRewardsMaxPointsText());
            rewardsText = rewardsText.replace("{{points}}", PriceFormatter.formatPoints(rewardPoints));
            rewardsText = rewardsText.replace("{{max_points}}", PriceFormatter.formatPoints(rewardPoints));
            rewardsCheckBox.setText(rewardsText);
        } else {
            rewardsText = TranslationUtils.getRawText(CartTranslations.INSTANCE.getRewardsPointsText());
            rewardsText = rewardsText.replace("{{points}}", PriceFormatter.formatPoints(totalPrice));
            rewardsText = rewardsText.replace("{{max_points}}", PriceFormatter.formatPoints(rewardPoints));
            rewardsCheckBox.setText(rewardsText);
        }
    }

    /**
     * Shows the unavailable message for the current option; an unknown option shows nothing.
     */
    private void showZapietUnavailableAlert() {
        AlertPopup alertDialog = new AlertPopup();
        if (deliveryOption == ZapietHelper.SHIPPING) {
            alertDialog.showMessage(getActivity(), "", TranslationUtils.getText(
                    CartTranslations.INSTANCE.getShippingUnavailableAlert(),
                    context.getResources().getString(R.string.cart_page_zapiet_alert_msg_shipping_unavailable)));
        } else if (deliveryOption == ZapietHelper.DELIVERY) {
            alertDialog.showMessage(getActivity(), "", TranslationUtils.getText(
                    CartTranslations.INSTANCE.getDeliveryUnavailableAlert(),
                    context.getResources().getString(R.string.cart_page_zapiet_alert_msg_delivery_unavailable)));
        } else if (deliveryOption == ZapietHelper.PICKUP) {
            alertDialog.showMessage(getActivity(), "", TranslationUtils.getText(
                    CartTranslations.INSTANCE.getPickupUnavailableAlert(),
                    context.getResources().getString(R.string.cart_page_zapiet_alert_msg_pickup_unavailable)));
        }
    }

    /**
     * Sets deliveryOptionsValid from each item's chosen option, stopping at the first unavailable
     * one; an empty list leaves the flag unchanged.
     */
    void updateDeliveryAvailability(List<Product> local) {
        for (Product item : local) {
            if (isDeliveryOptionAvailable(item.getCurrentDeliveryOption(),
                    item.isZapietConditionalShipping(),
                    item.isZapietConditionalPickup(),
                    item.isZapietConditionalDelivery())) {
                deliveryOptionsValid = true;
            } else {
                deliveryOptionsValid = false;
                break;
            }
        }
    }

    /**
     * Builds the Zapiet helper; an option change stores the option, clears the block flag and
     * reapplies the last reply without fetching again.
     */
    void createZapietHelper() {
        zapietHelper = new ZapietHelper(activity, context, rootView);
        zapietHelper.setDeliveryOptionListener(new ZapietHelper.DeliveryOptionListener() {
            @Override
            public void onDeliveryOptionChanged(int currentDeliveryOption) {
                deliveryOption = currentDeliveryOption;
                zapietUnavailable = false;
                updateCartWithDeliveryInfo(zapietCartItems, currentDeliveryOption, false);
            }
        });
    }

    // Options: 0 = shipping, 1 = delivery, 2 = pickup
    private boolean isDeliveryOptionAvailable(int option, boolean shippingAvailable,
                                              boolean pickupAvailable, boolean deliveryAvailable) {
        // Returns the availability for the chosen option; any other value counts as available.
        if (option == ZapietHelper.SHIPPING) {
            updateDeliveryOptionState(shippingAvailable);
            return shippingAvailable;
        } else if (option == ZapietHelper.DELIVERY) {
            updateDeliveryOptionState(deliveryAvailable);
            return deliveryAvailable;
        } else if (option == ZapietHelper.PICKUP) {
            updateDeliveryOptionState(pickupAvailable);
            return pickupAvailable;
        } else {
            return true;
        }
    }

    private void updateDeliveryOptionState(boolean isAvailable) {
    }

    /**
     * Passes the store chosen in the store list to the Zapiet helper; if the helper does not exist
     * yet, the failure is logged.
     */
    private void refreshStoreSelection() {
        try {
            zapietHelper.updateSelectedStore(StoreListActivity.selectedStoreId, StoreListActivity.selectedStoreName);
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Refreshes cart products from the server: copies shipping time, type, image and prices,
     * applies quantity discounts and variant prices, and removes out-of-stock items; checkout is
     * disabled until the reply arrives.
     */
    private void refreshCartProductInfo() {
        try {
            // An empty cart skips the request, so the id string below always has a trailing comma
            // to remove.
            if (cartItems.size() == 0) {
                return;
            }

            checkoutButton.setEnabled(false);

            String ids = "";
            for (Product cartItem : cartItems) {
                ids += cartItem.getProductID() + ",";
            }
            // Ids "12," and "34," are joined as "12,34," and sent as "12,34".
            ApiClient.fetchProductsByIds(ids.substring(0, ids.length() - 1).trim(), new ApiClient.ProductsCallback() {
                @Override
                public void onProductsLoaded(List<Product> freshCartItems, List<Product> productList) {
                    checkoutButton.setEnabled(true);
                    storeItems = productList;
                    for (Product cartItem : cartItems) {
                        for (Product fresh : freshCartItems) {
                            if (cartItem.getProductID().equals(fresh.getProductID())) {
                                cartItem.setShippingTime(fresh.getShippingTime());
                                cartItem.setProductType(fresh.getProductType());

                                // A cart image is only filled in when the stored item has none.
                                if (cartItem.getImageUrl().length() == 0) {
                                    cartItem.setImageUrl(fresh.getImageUrl());
                                }

                                // The stored price is only lowered to the fresh price, never
                                // raised here.
                                if (cartItem.getSellingPrice() > fresh.getOriginalSellingPrice()) {
                                    cartItem.setSellingPrice(fresh.getOriginalSellingPrice());
                                }
                                cartItem.setRetailPrice(fresh.getRetailPrice());
                                cartItem.setDiscountArrayList(fresh.getDiscountArrayList());

                                float disPrice = 0;
                                boolean discountFound = false;

                                if (cartItem.getDiscountArrayList() != null && cartItem.getDiscountArrayList().size() != 0) {
                                    // Every tier whose quantity is reached is checked in list
                                    // order and the last one wins; tiers 2 to 9 and 5 to 8 with 6
                                    // in the cart give 8.
                                    for (Discount d : cartItem.getDiscountArrayList()) {
                                        if (cartItem.getQuantity().intValue() >= d.getDiscountQuantity().intValue()) {
                                            disPrice = d.getDiscountPrice();
                                            discountFound = true;
                                        }
                                    }
                                    if (!discountFound) {
                                        disPrice = cartItem.getOriginalSellingPrice();
                                    }
                                } else {
                                    disPrice = cartItem.getOriginalSellingPrice();
                                }
                                // The tier price is used only when it is below the original price.
                                if (cartItem.getOriginalSellingPrice() > disPrice) {
                                    cartItem.setSellingPrice(disPrice);
                                }
                            }
                        }
                    }
                    // Variant prices then replace the original price when the item's variant id
                    // matches, again lowering but never raising the selling price.
                    for (Product cartItem : cartItems) {
                        for (Product store : storeItems) {
                            if (store.getVariants() != null) {
                                for (int k = 0; k < store.getVariants().size(); k++) {
                                    ProductVariant variant = store.getVariants().get(k);
                                    if (cartItem.optionString.equalsIgnoreCase(variant.variantId)) {
                                        cartItem.setOriginalSellingPrice(variant.sellingPrice);

                                        if (cartItem.getSellingPrice() > variant.sellingPrice) {
                                            cartItem.setSellingPrice(variant.sellingPrice);
                                        }
                                        cartItem.setRetailPrice(variant.retailPrice);
                                    }
                                }
                            }
                        }
                    }
                    int cartItemsSize = cartItems.size();
                    boolean isOutOfStock = false;
                    // Iterates a copy so removing out-of-stock items from cartItems does not shift
                    // the loop.
                    List<Product> copyCartItems = new ArrayList<>();
                    copyCartItems.addAll(cartItems);
                    for (int i = 0; i < cartItemsSize; i++) {
                        Product cartItem = copyCartItems.get(i);
                        for (Product fresh : freshCartItems) {
                            if (cartItem.getProductID().equals(fresh.getProductID())) {
                                if (!fresh.isStockAvailable) {
                                    DatabaseHelper.removeCartItem(cartItem);
                                    CartCache.remove(cartItem);
                                    CartCache.persist(context);
                                    cartItems.remove(cartItem);
                                    isOutOfStock = true;
                                }
                                cartItem.setAvailableQuantity(fresh.availableQuantity);
                            }
                        }
                    }

                    // The user is told when items were removed, and the empty state is rechecked.
                    if (isOutOfStock) {
                        SessionUtils.showSuccessToast(context,
                                getResources().getString(R.string.cart_products_auto_remove_message));
                        updateEmptyState();
                    }
                    cartListView.setItems(cartItems, storeItems, activity);
                    cartListView.refresh();
                    checkoutButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a shipping protection quote for the cart's selling total and, when protection
     * applies, shows the card, prices it, and adds or removes the hidden protection row according
     * to the default opt-in.
     */
    private void loadShippingProtection() {
        try {
            JSONObject headers = new JSONObject();
            String url = Constants.BASE_API_URL + "/v4/shippingProtection?appId="
                    + Constants.APP_ID + "&total=" + cartSellingTotal;
            // The request is signed and its Authorization header built from the signed URL.
            headers.put("Authorization", SessionUtils.buildAuthorization(SessionUtils.signUrl(url)));
            routeProgressWheel.spin();
            routeProgressWheel.setVisibility(View.VISIBLE);
            ApiClient.getWithHeaders(url, headers, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject responseObject = result.getJSONObject("data");
                        if (responseObject.has("hasRouteProtection")) {
                            if (responseObject.getBoolean("hasRouteProtection")) {
                                shippingProtectionCard.setVisibility(View.VISIBLE);
                                boolean optIn = responseObject.getBoolean("opt_in");
                                String logo = responseObject.getString("routeLogo");
                                ActivityNavigator.INSTANCE.loadImage(routeLogo, logo, context);
                                if (responseObject.has("product")) {
                                    JSONObject productObject = responseObject.getJSONObject("product");
                                    shippingProtectionProduct = ResponseParser.parseProduct(productObject);
                                    // These attributes match getHiddenRouteProductJson, so
                                    // deleteByAttributes can find this row later.
                                    shippingProtectionProduct.customAttributes.put("vjr_hidden_product", true);
                                    shippingProtectionProduct.customAttributes.put("isRoute", true);
                                    shippingProtectionProduct.quantity = 1;

                                    if (productObject.has("variants")) {
                                        JSONArray variantsArray = productObject.getJSONArray("variants");
                                        // The card and price are updated for each variant, so the
                                        // last variant's price is the one shown; checkout is
                                        // re-enabled here.
                                        for (int i = 0; i < variantsArray.length(); i++) {
                                            JSONObject shippingVariant = variantsArray.getJSONObject(i);
                                            routeProgressWheel.stopSpinning();
                                            routeProgressWheel.setVisibility(View.GONE);
                                            routeLayout.setVisibility(View.VISIBLE);
                                            shippingChargeText.setText(
                                                    getResources().getString(R.string.shipping_protection_description)
                                                            + " " +
                                                            PriceFormatter.format(Float.valueOf(shippingVariant.getString("price")))
                                            );
                                            checkoutButton.setEnabled(true);
                                        }
                                    }
                                }
                                String productTitle = TranslationUtils.getText(
                                        CartTranslations.INSTANCE.getShippingProtectionTitle(),
                                        shippingProtectionProduct.getName());
                                // Any older row stored under the translated protection title is
                                // removed first.
                                DatabaseHelper.deleteByName(localDatabase, productTitle);
                                if (optIn) {
                                    // Setting the switch runs its listener when the state changes,
                                    // which also deletes and re-adds the row; both paths delete
                                    // before adding, so only one row remains.
                                    shippingProtectionSwitch.setChecked(true);
                                    DatabaseHelper.deleteByAttributes(localDatabase, getHiddenRouteProductJson());
                                    DatabaseHelper.addToCart(shippingProtectionProduct,
                                            MyApplicationKt.application.getSessionManager().getCartId(), context);
                                    cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                                    cartListView.setItems(cartItems, storeItems, activity);
                                } else {
                                    shippingProtectionSwitch.setChecked(false);
                                    DatabaseHelper.deleteByAttributes(localDatabase, getHiddenRouteProductJson());
                                    cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                                    cartListView.setItems(cartItems, storeItems, activity);
                                }
                            } else {
                                shippingProtectionCard.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DatabaseHelper.deleteByAttributes(localDatabase, getHiddenRouteProductJson());
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    DatabaseHelper.deleteByAttributes(localDatabase, getHiddenRouteProductJson());
                    shippingProtectionCard.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Attributes that identify the hidden shipping protection product in the cart database
    private String getHiddenRouteProductJson() {
        // Holds the same two flags set on shippingProtectionProduct, serialized as the database
        // stores attributes; an empty string comes back if building fails.
        JSONObject customAttributes = new JSONObject();
        try {
            customAttributes.put("vjr_hidden_product", true);
            customAttributes.put("isRoute", true);
            return DatabaseHelper.serializeAttributes(customAttributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Min/max rules are shown and block checkout first; then an unavailable delivery option shows
     * an alert instead of checking out.
     */
    private void onCheckoutButtonClicked(View view) {
        if (AppConfig.minMaxifyEnabled && !AppConfig.minMaxifyCombineProductValid) {
            SessionUtils.validateMinMaxify(true, context, cartItems, activity);
            return;
        }
        if (deliveryOptionsValid) {
            checkoutForPlatform();
        } else {
            showZapietUnavailableAlert();
        }
    }

    private void showInvalidDeliveryDateMessage() {
        AlertPopup alertDialog = new AlertPopup();
        alertDialog.showAlert(activity, getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.invalid_delivery_date_message), false);
    }

    private void showInvalidDeliverySlotMessage() {
        AlertPopup alertDialog = new AlertPopup();
        alertDialog.showAlert(activity, getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.invalid_delivery_slot_message), false);
    }

    void showInvalidDeliveryAreaMessage() {
        AlertPopup alertDialog = new AlertPopup();
        String deliveryAreaAlert = TranslationUtils.getText(CartTranslations.INSTANCE.getInvalidDeliveryAreaMessage(),
                getResources().getString(R.string.invalid_delivery_area_message));
        alertDialog.showAlert(activity, "", deliveryAreaAlert, false);
    }

    /**
     * Offers to retry the same order after a lost connection; cancel just closes the dialog.
     */
    public void showConnectionLostDialog(final Order currentOrder, final boolean isGuestCheckout) {
        try {
            AlertDialog.Builder build = new AlertDialog.Builder(context);

            AlertDialog alertDialog = build.create();
            alertDialog.setMessage(getString(R.string.str_server_conncetion_lost));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.retry),
                    (dialog, which) -> onRetryCheckout(currentOrder, isGuestCheckout, dialog, which));

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_small_text),
                    (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading popup again and repeats the same checkout call.
     */
    private void onRetryCheckout(Order currentOrder, boolean isGuestCheckout,
                                 DialogInterface dialog, int which) {
        showLoadingPopup();
        proceedWithCheckout(currentOrder, isGuestCheckout);
    }

    /**
     * A guest checkout is always created anew; a signed-in checkout reuses the stored checkout id
     * when there is one and otherwise creates it.
     */
    private void proceedWithCheckout(Order currentOrder, boolean isGuestCheckout) {
        try {
            if (isGuestCheckout) {
                createShopifyCheckout(currentOrder, isGuestCheckout);
            } else {
                String id = PreferenceStore.INSTANCE.get("CHECKOUT_ID", "").toString();
                if (id.isEmpty()) {
                    createShopifyCheckout(currentOrder, isGuestCheckout);
                } else {
                    updateShopifyCheckout(id, currentOrder, isGuestCheckout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a Zapiet reply to the cart: when refreshItems is true, out-of-stock items are
     * removed first; then matching items get availability, price, the current option and the three
     * conditional flags, and quantities are capped.
     */
    private void updateCartWithDeliveryInfo(final List<Product> remoteCartItems, final int currentOption, final boolean refreshItems) {
        try {
            if (refreshItems) {
                final List<Product> copyCartItems = new ArrayList<>();
                copyCartItems.addAll(cartItems);
                // A copy is walked so the index stays aligned with cartItems while removals only
                // touch storage.
                for (int i = 0; i < copyCartItems.size(); i++) {
                    Product cartItem = copyCartItems.get(i);
                    for (int k = 0; k < remoteCartItems.size(); k++) {
                        if (cartItem.getProductID().equals(remoteCartItems.get(k).getProductID())) {
                            if (SessionUtils.normalizeVariantId(
                                    cartItem.getOptionString()).equals(
                                    remoteCartItems.get(k).getOptionString())) {
                                if (!remoteCartItems.get(k).isStockAvailable) {
                                    try {
                                        DatabaseHelper.removeCartItem(cartItems.get(i));
                                        CartCache.remove(cartItems.get(i));
                                        CartCache.persist(context);
                                    } catch (Exception e) {
                                        MyApplicationKt.logException(e, true);
                                        dismissProgressPopup();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                try {
                    // Reload after removals so removed items are gone before the sync pass.
                    cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                } catch (Exception e) {
                    MyApplicationKt.logException(e, true);
                    dismissProgressPopup();
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < cartItems.size(); i++) {
                for (int j = 0; j < remoteCartItems.size(); j++) {
                    if (cartItems.get(i).getProductID().equals(
                            remoteCartItems.get(j).getProductID())
                            && SessionUtils.normalizeVariantId(
                            cartItems.get(i).getOptionString()).equals(
                            remoteCartItems.get(j).getOptionString())) {
                        cartItems.get(i).setAvailableQuantity(remoteCartItems.get(j).getAvailableQuantity());
                        cartItems.get(i).setOriginalSellingPrice(remoteCartItems.get(j).getSellingPrice());
                        cartItems.get(i).setCurrentDeliveryOption(currentOption);
                        cartItems.get(i).setZapietConditionalShipping(remoteCartItems.get(j).isZapietConditionalShipping());
                        cartItems.get(i).setZapietConditionalPickup(remoteCartItems.get(j).isZapietConditionalPickup());
                        cartItems.get(i).setZapietConditionalDelivery(remoteCartItems.get(j).isZapietConditionalDelivery());

                        // A quantity above stock is lowered, such as 4 with 2 available becoming
                        // 2.
                        if (cartItems.get(i).quantity.intValue() > remoteCartItems.get(j).getAvailableQuantity().intValue()) {
                            cartItems.get(i).setQuantity(remoteCartItems.get(j).getAvailableQuantity());
                        }
                        if (AppConfig.minMaxifyEnabled) {
                            applyInventoryLimits(remoteCartItems.get(j), i, cartItems);
                        }
                    }
                }
            }

            if (AppConfig.minMaxifyEnabled) {
                SessionUtils.validateMinMaxify(false, context, cartItems, activity);
            }

            cartListView.setItems(cartItems, storeItems, getActivity());
            cartListView.refresh();
            // Checkout stays disabled while the Zapiet helper reports a block.
            if (!zapietUnavailable) {
                checkoutButton.setEnabled(true);
            }

            dismissProgressPopup();
            // Availability is recomputed from the updated items after this call returns, on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                refreshDeliveryOptions();
            });
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            dismissProgressPopup();
            e.printStackTrace();
        }
    }

    /**
     * Copies min/max inventory limits from a server item onto the cart item at index i. Min and
     * max are copied when present; with both multiple and combine set, both are copied; with
     * neither, the cart quantity is capped at the max, such as 8 with a max of 5 becoming 5; with
     * only one of them, only that one is copied.
     */
    private void applyInventoryLimits(Product remoteItem, int i, List<Product> cartItems) {
        if (remoteItem.getMin_inventory_quantity() != null) {
            cartItems.get(i).setMin_inventory_quantity(remoteItem.getMin_inventory_quantity());
        }
        if (remoteItem.getMax_inventory_quantity() != null) {
            cartItems.get(i).setMax_inventory_quantity(remoteItem.getMax_inventory_quantity());
        }
        if (remoteItem.getMultiple() != null && remoteItem.getCombine() != null) {
            cartItems.get(i).setMultiple(remoteItem.getMultiple());
            cartItems.get(i).setCombine(remoteItem.getCombine());
            if (remoteItem.getQuantity().intValue() > remoteItem.getMax_inventory_quantity().intValue()) {
                cartItems.get(i).setQuantity(remoteItem.getMax_inventory_quantity());
            }
        } else if (remoteItem.getMultiple() == null && remoteItem.getCombine() == null) {
            if (remoteItem.getMax_inventory_quantity() != null) {
                if (cartItems.get(i).getQuantity().intValue() > remoteItem.getMax_inventory_quantity().intValue()) {
                    cartItems.get(i).setQuantity(remoteItem.getMax_inventory_quantity());
                }
            }
        } else if (remoteItem.getMultiple() != null && remoteItem.getCombine() == null) {
            cartItems.get(i).setMultiple(remoteItem.getMultiple());
        } else if (remoteItem.getMultiple() == null && remoteItem.getCombine() != null) {
            cartItems.get(i).setCombine(remoteItem.getCombine());
        }
    }

    // Converts plain numeric variant ids into base64 Shopify global ids
    void setupShopifyVariantIds() {
        try {
            for (Product item : cartItems) {
                try {
                    // A decode that succeeds but lacks "ProductVariant" is treated as a plain id,
                    // wrapped in the global id prefix, encoded, and stripped of the line breaks
                    // Base64.DEFAULT adds.
                    byte[] inputData = Base64.decode(item.optionString, Base64.DEFAULT);
                    String decodedVariantId = new String(inputData, StandardCharsets.UTF_8);

                    if (!decodedVariantId.contains("ProductVariant")) {
                        String globalVariantId = "gid://shopify/ProductVariant/" + item.optionString;
                        item.optionString = Base64.encodeToString(globalVariantId.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n", "");
                    }

                } catch (Exception e) {
                    // When decoding throws, only all-digit ids longer than two characters are
                    // wrapped, so "12345" is converted and "12" is not.
                    try {
                        String numberString = item.optionString;
                        if (numberString.matches("[0-9]+") && numberString.length() > 2) {
                            String globalVariantId = "gid://shopify/ProductVariant/" + item.optionString;
                            item.optionString = Base64.encodeToString(globalVariantId.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n", "");
                        }
                    } catch (Exception e1) {
                        MyApplicationKt.logException(e, true);
                        e1.printStackTrace();
                    }
                    MyApplicationKt.logException(e, true);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
        }
    }

    /**
     * Starts the KartRocket checkout by emptying the store's web cart; when that page finishes,
     * webViewClient loads the cart items.
     */
    private void loadKrEmptyCart() {
        showLoadingPopup();
        try {
            String url = Constants.KR_STORE_BASE_URL + Constants.KR_ROUTE_EMPTY_CART;
            webView.loadUrl(url);
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Posts the items one at a time from index 0 when per-item checkout is on, otherwise all at
     * once.
     */
    private void loadKrCartPage() {
        if (krCheckoutFlag) {
            postKrCartItem(0);
        } else {
            postKrCartPayload();
        }
    }

    /**
     * Builds a products JSON array by hand, where items with an option title carry their option
     * string inside braces, and posts it to the cart route as a "payload=" form field.
     */
    private void postKrCartPayload() {
        try {
            String url = Constants.KR_STORE_BASE_URL + Constants.KR_ROUTE_CART;
            StringBuilder productsJsonBuilder = new StringBuilder();

            productsJsonBuilder.append("{\"products\":[");
            for (Product cartItem : cartItems) {

                if (cartItem.getOptionTitle().length() > 1) {
                    productsJsonBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},",
                            cartItem.getProductID(), cartItem.getQuantity().toString(), cartItem.getOptionString()));
                } else {
                    productsJsonBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},",
                            cartItem.getProductID(), cartItem.getQuantity().toString()));
                }
            }

            // Removes the trailing comma after the last item, so two items give [{...},{...}].
            productsJsonBuilder.deleteCharAt(productsJsonBuilder.length() - 1);
            productsJsonBuilder.append("]}");

            String postData = "payload=" + productsJsonBuilder.toString();
            byte[] encodedData = EncodingUtils.getBytes(postData, "BASE64");
            webView.postUrl(url, encodedData);
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Same payload with only the item at index n; webViewClient calls this again with the next
     * index after each page finishes.
     */
    private void postKrCartItem(int n) {
        try {
            String url = Constants.KR_STORE_BASE_URL + Constants.KR_ROUTE_CART;
            Product cartItem = cartItems.get(n);
            StringBuilder productsJsonBuilder = new StringBuilder();

            productsJsonBuilder.append("{\"products\":[");

            if (cartItem.getOptionTitle().length() > 1) {
                productsJsonBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},",
                        cartItem.getProductID(), cartItem.getQuantity().toString(), cartItem.getOptionString()));
            } else {
                productsJsonBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},",
                        cartItem.getProductID(), cartItem.getQuantity().toString()));
            }

            productsJsonBuilder.deleteCharAt(productsJsonBuilder.length() - 1);
            productsJsonBuilder.append("]}");

            String postData = "payload=" + productsJsonBuilder.toString();
            byte[] encodedData = EncodingUtils.getBytes(postData, "BASE64");
            webView.postUrl(url, encodedData);
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Opens the KartRocket checkout in the browser screen, then stores the order and records
     * checkout analytics.
     */
    void openKrCheckout() {
        String krPath = "";
        String finalCheckoutURL;
        if (Constants.DEFAULT_PAGES_JSON.has("cart_page")) {
            try {
                // With a cart page config and the mobile sales channel off, "&mapp=1" and
                // everything after it is cut from the route, so "a&mapp=1&b" becomes "a".
                if (!AppConfig.krMobileSalesChannelEnabled) {
                    krPath = Constants.KR_ROUTE_CHECKOUT.split("\\&mapp=1")[0];
                } else {
                    krPath = Constants.KR_ROUTE_CHECKOUT;
                }
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
            }
        } else {
            krPath = Constants.KR_ROUTE_CHECKOUT;
        }
        // A trailing slash on the store URL is removed before the route is added.
        if (Constants.STORE_URL.endsWith("/")) {
            finalCheckoutURL = Constants.STORE_URL.substring(0, Constants.STORE_URL.length() - 1) + krPath;
        } else {
            finalCheckoutURL = Constants.STORE_URL + krPath;
        }

        Intent checkoutIntent = new Intent(activity, BrowserActivity.class);
        checkoutIntent.putExtra("url", finalCheckoutURL);
        checkoutIntent.putExtra("screenName",
                TranslationUtils.getText(CartTranslations.INSTANCE.getCheckoutButtonTitle(),
                        getResources().getString(R.string.checkout_button_title)));
        startActivity(checkoutIntent);
        dismissProgressPopup();

        // Analytics get a new Order with a random id, since this flow has no order from the store.
        try {
            Order currentOrder = new Order();
            currentOrder.setOrderedItems(cartItems);
            currentOrder.setTotalPrice(totalPrice);
            currentOrder.generateRandomOrderID();
            AppConfig.setCurrentOrder(currentOrder);
            AnalyticsUtils.trackCheckout(currentOrder, 1, activity);
            trackCartCampaigns();
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Enables JavaScript and file access for the checkout WebView while blocking file URLs from
     * reaching other files or origins, and installs the KartRocket client.
     */
    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.setWebViewClient(webViewClient);
    }

    WebViewClient webViewClient = new WebViewClient() {
        // Counts finished cart-route loads when items are posted one by one.
        int pageCount = 0;

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            try {
                super.onReceivedSslError(view, handler, error);
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // With three items one at a time, post 0 finishes and posts 1, then 2, and the third
            // finish reaches the item count and opens checkout; the single-payload mode opens
            // checkout after the first finish.
            if (url.contains(Constants.KR_ROUTE_CART)) {
                if (krCheckoutFlag) {
                    if (++pageCount == cartItems.size()) {
                        openKrCheckout();
                    } else {
                        postKrCartItem(pageCount);
                    }
                } else {
                    openKrCheckout();
                }
            } else if (url.contains(Constants.KR_ROUTE_EMPTY_CART)) {
                loadKrCartPage();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Cancels page-started navigation; loadUrl and postUrl calls are not routed through
            // this callback, so the cart posts still load.
            return true;
        }
    };

    /**
     * Resumes whatever step the no-internet dialog interrupted, using the action strings passed
     * when it was shown; an empty or unknown action retries checkout.
     */
    @Override
    public void onRetry(String action) {
        if (action.equals("StoreCreditAndCrossSell")) {
            setupOptionalSections(rootView);
            if (localDatabase.isReady()) {
                setupCartList();
                setupDeliveryLabels();
            }
        } else if (action.equals("ValidateZipcode")) {
            validateZipcodeIfOnline();
        } else {
            checkoutForPlatform();
        }
    }

    /**
     * Runs the checks shared by all platforms, then dispatches: WooCommerce, StoreHippo and
     * Opencart go to the order summary, Shopify to checkoutForShopify, KartRocket to the web cart
     * flow.
     */
    public void checkoutForPlatform() {
        if (MyApplicationKt.isNetworkAvailable()) {
            try {
                if (defaultPagesConfig != null) {
                    // Disabled checkout shows the configured message and stops.
                    if (checkoutDisabled) {
                        String disabledMessage = defaultPagesConfig.getJSONObject("config").getString("checkout_disabled_text");
                        AlertPopup alertDialog = new AlertPopup();
                        alertDialog.showMessage(activity, getResources().getString(R.string.title_message_text), disabledMessage);
                        return;
                    }
                    if (minValuePopupEnabled) {
                        try {
                            // With a minimum of 500 and a total of 300, the popup shows the
                            // minimum in place of "{{min_amount}}" and stops; a missing or bad
                            // value skips the check.
                            float value = (float) defaultPagesConfig.getJSONObject("config").getDouble("min_order_value");
                            if (totalPrice < value) {
                                String message = defaultPagesConfig.getJSONObject("config").getString("min_order_popup_text");
                                AlertPopup alertDialog = new AlertPopup();
                                message = TranslationUtils.getText(CartTranslations.INSTANCE.getMinOrderPopupText(), message)
                                        .replace("{{min_amount}}", PriceFormatter.format(value));
                                alertDialog.showMessage(activity, getResources().getString(R.string.title_message_text), message);
                                return;
                            }
                        } catch (Exception e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        }
                    }
                }
                // An empty cart turns the button into a link to the home screen.
                if (cartItems.size() == 0) {
                    ((HomeActivity) context).openHome();
                } else {
                    productNames = new StringBuilder();
                    for (Product item : cartItems) {
                        productNames.append(item.getName() + ", ");
                    }

                    productNames.deleteCharAt(productNames.length() - 1);
                    if (Constants.STORE_PLATFORM.equals("WooCommerce")) {
                        openOrderSummary();
                    } else if (Constants.STORE_PLATFORM.equals("StoreHippo")) {
                        openOrderSummary();
                    } else if (Constants.STORE_PLATFORM.equals("Shopify")) {
                        checkoutForShopify();
                    } else if (Constants.STORE_PLATFORM.equals("KartRocket")) {
                        loadKrEmptyCart();
                    } else if (Constants.STORE_PLATFORM.equals("Opencart")) {
                        openOrderSummary();
                    }
                }
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
            }
        } else {
            SessionUtils.showNoInternetDialog(activity, CartFragmentNew.this, "");
        }
    }

    /**
     * Custom delivery validates with the server first, private delivery checks its choices, and
     * otherwise checkout runs directly.
     */
    void checkoutForShopify() {
        if (AppConfig.customDeliveryEnabled) {
            validateAndSubmitCustomDelivery();
        } else {
            if (AppConfig.privateDeliveryEnabled) {
                handlePrivateDeliveryCheckout();
            } else {
                onCheckoutClicked();
            }
        }
    }

    /**
     * Checks the custom delivery choice locally, then asks the server; only a "success" status
     * continues to onCheckoutClicked, and other statuses show the server's message.
     */
    public void validateAndSubmitCustomDelivery() {
        if (AppConfig.customDeliveryEnabled) {
            if (!validateCustomDelivery()) return;
            if (MyApplicationKt.isNetworkAvailable()) {
                showLoadingPopup();
                customDeliveryUi.validateDelivery(customDeliveryData, new RawResponseCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        dismissProgressPopup();
                    }

                    @Override
                    public void onSuccess(ResponseBody response) {
                        // The popup closes before the body is parsed, so a parse failure leaves
                        // the screen usable.
                        dismissProgressPopup();
                        Gson gson = new Gson();
                        try {
                            JSONObject object = new JSONObject(response.string());
                            StatusResponse data = gson.fromJson(String.valueOf(object), StatusResponse.class);
                            if (!data.getStatus().equals("success")) {
                                SessionUtils.showErrorToast(getActivity(), data.getMessage());
                                return;
                            }
                            onCheckoutClicked();
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                SessionUtils.showNoInternetDialog(activity, CartFragmentNew.this, "");
            }
        }
    }

    /**
     * Permalink flow: builds the cart URL, asks for delivery confirmation when required, then
     * creates the order.
     */
    private void checkoutWithOrderId() {
        buildCartUrl(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String shopifyChkoutURL) {
                if (AppConfig.deliverySlotEnabled && confirmDeliveryDate) {
                    showDeliveryConfirmation(new ResponseCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            createOrderAndProceed(shopifyChkoutURL);
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    });
                } else {
                    createOrderAndProceed(shopifyChkoutURL);
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    /**
     * Builds the Order with the cart, total, random id and delivery data; with Zapiet it adds the
     * helper's attributes, the store address for pickup, and a Zapiet id on the item at the last
     * cart position, then continues whether or not the id was created.
     */
    private void createOrderAndProceed(String shopifyChkoutURL) {
        try {
            Order currentOrder = new Order();
            currentOrder.setOrderedItems(cartItems);
            currentOrder.setTotalPrice(totalPrice);
            currentOrder.generateRandomOrderID();

            try {
                if (AppConfig.customDeliveryEnabled) {
                    currentOrder.setCustomDeliveryCheckoutData(customDeliveryData);
                } else if (AppConfig.privateDeliveryEnabled) {
                    currentOrder.note = privateDeliveryRequest.getNote();
                    currentOrder.setPrivateDeliveryCheckoutRequest(privateDeliveryRequest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A pickup with store-address use ships to the store and skips the address step.
            if (AppConfig.zapietDeliveryOptionsEnabled) {
                if (zapietHelper.customAttributes != null) {
                    currentOrder.customAttributes = zapietHelper.customAttributes;
                }

                if (zapietHelper.deliveryOption == ZapietHelper.PICKUP && Constants.SHOULD_USE_STORE_ADDRESS) {
                    Address shippingAddress = zapietHelper.getStoreAddress();
                    if (shippingAddress != null) {
                        currentOrder.setShippingAddress(shippingAddress);
                        currentOrder.skipShippingAddress = true;
                        currentOrder.storePickup = true;
                    }
                }
                ZapietOrder.createZapietId(zapietHelper, cartItems, new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String zapietId) {
                        try {
                            if (zapietId.length() > 0) {
                                if (currentOrder.orderedItems.get(cartItems.size() - 1).customAttributes != null) {
                                    currentOrder.orderedItems.get(cartItems.size() - 1).customAttributes.put("_ZapietId", zapietId);
                                } else {
                                    currentOrder.orderedItems.get(cartItems.size() - 1).customAttributes = new JSONObject().put("_ZapietId", zapietId);
                                }
                            }
                        } catch (Exception e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        }
                        AppConfig.setCurrentOrder(currentOrder);
                        proceedWithCheckout(currentOrder, false);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppConfig.setCurrentOrder(currentOrder);
                        proceedWithCheckout(currentOrder, false);
                    }
                });
            } else {
                AppConfig.setCurrentOrder(currentOrder);
                proceedWithCheckout(currentOrder, false);
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    // Builds the Shopify cart permalink with all checkout attributes
    private void buildCartUrl(ResponseCallback<String> callback) {
        showLoadingPopup();
        StringBuilder shopifyChkoutURL = new StringBuilder();

        // The path lists "variant:quantity," per item, for example "111:2,222:1," for two
        // variants, followed by "?" and the parameters, each starting with "&".
        shopifyChkoutURL.append("https://" + Constants.SHOPIFY_DOMAIN + "/cart/");
        for (Product cartItem : cartItems) {
            shopifyChkoutURL.append(decodeVariantId(cartItem.optionString) + ":" + cartItem.quantity + ",");
        }

        shopifyChkoutURL.append("?");
        if (AppConfig.shopifyMobileSalesChannelEnabled) {
            shopifyChkoutURL.append("&channel_id=" + Constants.SHOPIFY_CHANNEL_ID + "&channel=mobile_app&os=android");
        }

        if (AppConfig.deliverySlotEnabled) {
            // The delivery window uses "+" for spaces, and the language code goes along with it.
            shopifyChkoutURL.append("&attributes[local_delivery_request]=" + getDeliveryRequestText());
            shopifyChkoutURL.append("&attributes[language]=" + TranslationUtils.getLanguageCode());
        }

        if (AppConfig.customDeliveryEnabled) {
            if (customDeliveryData != null) {
                // Only the out-of-stock note and the order instruction are URL-encoded; the other
                // custom delivery values are appended as they are.
                shopifyChkoutURL.append("&attributes[serviceoption]=" + customDeliveryData.getServiceOption());
                shopifyChkoutURL.append("&attributes[Select your Barangay]=" + customDeliveryData.getSelectedBarangay());
                shopifyChkoutURL.append("&attributes[date]=" + customDeliveryData.getDate());
                shopifyChkoutURL.append("&attributes[pickuptime]=" + customDeliveryData.getPickuptime());
                shopifyChkoutURL.append("&attributes[In case there is out of stock]=" + Uri.encode(customDeliveryData.getOutOfStockNote()));
                shopifyChkoutURL.append("&cart[note]=" + Uri.encode(customDeliveryData.getOrderInstruction()));
            }
        }

        if (selectedArea != null && selectedArea.name != null) {
            shopifyChkoutURL.append("&attributes[" + CartActivity.regionAttributeName + "]=");
            // Only spaces in the area name are escaped, for example "North Side" becomes
            // "North%20Side". Of the other appended values, the typed notes are encoded whole.
            shopifyChkoutURL.append(selectedArea.name.replaceAll(" ", "%20"));
        }

        // The typed notes are always appended, even when empty.
        shopifyChkoutURL.append("&note=" + Uri.encode(notes));
        // The discount comes from the store-credit callback, which writes it to this shared field.
        String discountCode = OrderSummaryActivity.discountCode != null ? OrderSummaryActivity.discountCode : "";
        if (discountCode.length() > 0) {
            shopifyChkoutURL.append("&discount=" + discountCode);
        }

        if (Constants.SHOPIFY_STOREFRONT_ACCESSTOKEN != null
                && Constants.SHOPIFY_STOREFRONT_ACCESSTOKEN.length() > 0) {
            shopifyChkoutURL.append("&access_token=" + Constants.SHOPIFY_STOREFRONT_ACCESSTOKEN);
        }

        shopifyChkoutURL.append("&locale=" + TranslationUtils.getLanguageCode());

        // With custom product options, the options are synced first; the URL is delivered whether
        // the sync succeeds or fails.
        if (AppConfig.customProductOptionsEnabled) {
            CustomProductOptions.syncOptions(context, cartItems, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject payload) {
                    callback.onSuccess(shopifyChkoutURL.toString());
                }

                @Override
                public void onError(String errorMessage) {
                    callback.onSuccess(shopifyChkoutURL.toString());
                    dismissProgressPopup();
                }
            });
        } else {
            callback.onSuccess(shopifyChkoutURL.toString());
        }
    }

    /**
     * Shows the delivery window for confirmation; confirm calls onSuccess(true) and cancel calls
     * onError with an empty message.
     */
    private void showDeliveryConfirmation(ResponseCallback callback) {
        try {
            AlertPopup alertDialog = new AlertPopup();
            alertDialog.showConfirm(activity, getResources().getString(R.string.please_confirm_message),
                    getResources().getString(R.string.ur_order_would_be_delivered_on_message)
                            + " " + getDeliveryWindowText());
            alertDialog.setListener(new AlertPopup.Listener() {
                @Override
                public void onConfirm() {
                    callback.onSuccess(true);
                }

                @Override
                public void onCancel() {
                    callback.onError("");
                }
            });
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    // Extracts the numeric variant id from a base64 Shopify global id
    private String decodeVariantId(String variantID) {
        // A decoded value containing "/ProductVariant/" yields the part after it, so
        // ".../ProductVariant/123" gives "123"; anything that does not decode or lacks the marker
        // is returned unchanged.
        try {
            byte[] inputData = Base64.decode(variantID, Base64.DEFAULT);
            String decodedVariantId = new String(inputData, StandardCharsets.UTF_8);
            if (decodedVariantId.contains("ProductVariant")) {
                String[] parts = decodedVariantId.split("/ProductVariant/");
                variantID = parts[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return variantID;
    }

    /**
     * Attaches the permalink to the order as its web checkout URL and starts checkout; a failure
     * still starts checkout without it.
     */
    private void proceedToCheckout(final Order currentOrder) {
        try {
            buildCartUrl(new ResponseCallback<String>() {
                @Override
                public void onSuccess(String shopifyChkoutURL) {
                    currentOrder.shopifyWebCheckoutURL = shopifyChkoutURL;
                    startCheckout(currentOrder);
                }

                @Override
                public void onError(String errorMessage) {
                    startCheckout(currentOrder);
                }
            });
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
            startCheckout(currentOrder);
        }
    }

    /**
     * Gives the order a random id and routes it: multi-vendor checkout; a signed-in user goes to
     * the summary (directly when the address is skipped, with the default address set, or to the
     * address screen without one); a guest checks out through the store when allowed, otherwise
     * signs in first.
     */
    private void startCheckout(final Order currentOrder) {
        try {
            currentOrder.generateRandomOrderID();
            AppConfig.setCurrentOrder(currentOrder);
            if (AppConfig.multiVendorCheckoutEnabled) {
                dismissProgressPopup();
                startActivity(new Intent(activity, MultiVendorActivity.class));
            } else if (UserManager.getCurrentUser() != null) {
                dismissProgressPopup();
                if (currentOrder.skipShippingAddress) {
                    Intent intent = new Intent(activity, OrderSummaryActivity.class);
                    intent.putExtra("source", "cart");
                    startActivity(intent);
                } else {
                    if (UserManager.getCurrentUser().defaultAddress != null) {
                        AppConfig.getCurrentOrder().setShippingAddress(
                                UserManager.getCurrentUser().defaultAddress);
                        Intent intent = new Intent(activity, OrderSummaryActivity.class);
                        intent.putExtra("source", "cart");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, MyAddressActivityKt.class);
                        intent.putExtra("source", "cart");
                        startActivity(intent);
                    }
                }
            } else {
                if (AppConfig.guestCheckoutEnabled) {
                    proceedWithCheckout(currentOrder, true);
                } else {
                    dismissProgressPopup();
                    Intent intent = new Intent(activity, LoginActivityKt.class);
                    intent.putExtra("source", "cart");
                    startActivity(intent);
                }
            }
            // Analytics and campaign tracking run for every branch, including the sign-in
            // redirect.
            AnalyticsUtils.trackCheckout(currentOrder, 1, activity);
            trackCartCampaigns();
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Summary flow for the non-Shopify platforms: a signed-in user with a default address goes to
     * the summary, one without goes to the address screen, and anyone else signs in.
     */
    private void openOrderSummary() {
        Order currentOrder = new Order();
        currentOrder.setOrderedItems(cartItems);
        currentOrder.setTotalPrice(totalPrice);
        AppConfig.setCurrentOrder(currentOrder);
        try {
            if (UserManager.getCurrentUser() != null) {
                if (UserManager.getCurrentUser().defaultAddress != null) {
                    currentOrder.setShippingAddress(UserManager.getCurrentUser().defaultAddress);
                }
                if (currentOrder.getShippingAddress() != null) {
                    Intent intent = new Intent(activity, OrderSummaryActivity.class);
                    intent.putExtra("source", "cart");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, MyAddressActivityKt.class);
                    intent.putExtra("source", "cart");
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(activity, LoginActivityKt.class);
                intent.putExtra("source", "cart");
                startActivity(intent);
            }
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Runs the checkout validations in order, each stopping on failure: zipcode checked and valid,
     * area chosen, date and slot chosen (or Zapiet valid), terms accepted, no invalid items. Then
     * the stacked-discount URL, the native Order flow, or the permalink flow follows.
     */
    private void onCheckoutClicked() {
        // Notes are read here, so buildCartUrl and the native Order both get the latest text.
        notes = commentsEditText.getText().toString();
        // An unchecked zipcode asks for validation; a checked but invalid one shows the invalid
        // message.
        if (AppConfig.zipcodeValidatorEnabled) {
            if (!zipcodeChecked) {
                showValidateZipcodeMessage();
                return;
            } else {
                if (!zipcodeValid) {
                    showInvalidZipcodeMessage();
                    return;
                }
            }
        }
        if (AppConfig.deliveryRegionEnabled) {
            if (selectedArea == null) {
                showInvalidDeliveryAreaMessage();
                return;
            }
        }
        if (AppConfig.deliverySlotEnabled) {
            if (selectedDate.length() == 0) {
                showInvalidDeliveryDateMessage();
                return;
            }
            if (selectedTimeSlot.length() == 0) {
                showInvalidDeliverySlotMessage();
                return;
            }
        } else if (AppConfig.zapietDeliveryOptionsEnabled) {
            if (!zapietHelper.validate()) {
                return;
            }
        }
        if (termsEnabled) {
            if (!termsCheckBox.isChecked()) {
                String validateMessage = TranslationUtils.getText(CartTranslations.INSTANCE.getTermsNotAcceptedMessage(), "");
                AlertPopup alertDialog = new AlertPopup();
                alertDialog.showMessage(activity, "", validateMessage);
                return;
            }
        }
        if (CartValidator.hasInvalidItems(cartItems)) {
            CartValidator.showInvalidItems(context, activity, cartItems);
            return;
        }
        // The stacked-discount checkout URL is loaded directly by openCheckoutBrowser. It skips the
        // native flow entirely.
        if (AppConfig.stackDiscountEnabled && !stackDiscountCheckoutUrl.isEmpty()) {
            openCheckoutBrowser();
            return;
        }
        if (AppConfig.nativeCheckoutEnabled && !alternateCheckoutFlow) {
            final Order currentOrder = new Order();
            currentOrder.setOrderedItems(cartItems);
            currentOrder.setTotalPrice(totalPrice);
            // The typed notes are added after whatever note the new Order starts with.
            currentOrder.note = currentOrder.note + notes;
            AppConfig.cartProducts = cartItems;

            try {
                if (AppConfig.customDeliveryEnabled) {
                    currentOrder.setCustomDeliveryCheckoutData(customDeliveryData);
                } else if (AppConfig.privateDeliveryEnabled) {
                    currentOrder.note = privateDeliveryRequest.getNote();
                    currentOrder.setPrivateDeliveryCheckoutRequest(privateDeliveryRequest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The delivery window goes into the order attributes with the "+" signs turned back
            // into spaces, for example "Mon between 10 and 12".
            if (AppConfig.deliverySlotEnabled) {
                String deliveryText = getDeliveryRequestText();
                try {
                    if (currentOrder.customAttributes == null) {
                        currentOrder.customAttributes = new JSONObject();
                    }
                    currentOrder.customAttributes.put("local_delivery_request", deliveryText.replaceAll("\\+", " "));
                    currentOrder.customAttributes.put("language", TranslationUtils.getLanguageCode());

                } catch (Exception e) {
                    MyApplicationKt.logException(e, true);
                    e.printStackTrace();
                }
                if (confirmDeliveryDate) {
                    showDeliveryConfirmation(new ResponseCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            proceedToCheckout(currentOrder);
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    });
                } else {
                    proceedToCheckout(currentOrder);
                }
            } else if (AppConfig.zapietDeliveryOptionsEnabled) {
                if (zapietHelper.customAttributes != null) {
                    currentOrder.customAttributes = zapietHelper.customAttributes;
                }
                if (zapietHelper.deliveryOption == ZapietHelper.PICKUP && Constants.SHOULD_USE_STORE_ADDRESS) {
                    Address shippingAddress = zapietHelper.getStoreAddress();
                    if (shippingAddress != null) {
                        currentOrder.setShippingAddress(shippingAddress);
                        currentOrder.skipShippingAddress = true;
                        currentOrder.storePickup = true;
                    }
                }
                showLoadingPopup();
                ZapietOrder.createZapietId(zapietHelper, cartItems, new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String zapietId) {
                        try {
                            if (zapietId.length() > 0) {
                                // The id goes on the item at the last cart position, creating its
                                // attribute object if needed.
                                if (currentOrder.orderedItems.get(cartItems.size() - 1).customAttributes != null) {
                                    currentOrder.orderedItems.get(cartItems.size() - 1).customAttributes.put("_ZapietId", zapietId);
                                } else {
                                    currentOrder.orderedItems.get(cartItems.size() - 1).customAttributes = new JSONObject().put("_ZapietId", zapietId);
                                }
                            }
                        } catch (Exception e) {
                            MyApplicationKt.logException(e, true);
                            e.printStackTrace();
                        }
                        dismissProgressPopup();
                        proceedToCheckout(currentOrder);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        dismissProgressPopup();
                        proceedToCheckout(currentOrder);
                    }
                });
            } else {
                // No delivery feature: checkout starts at once.
                proceedToCheckout(currentOrder);
            }
        } else {
            checkoutWithOrderId();
        }
    }

    /**
     * Clearing asks for confirmation first; ClearCartListener does the work.
     */
    private void onClearCartClicked(View view) {
        AlertPopup alertDialog = new AlertPopup();
        alertDialog.setListener(new ClearCartListener());
        alertDialog.showConfirm(activity, "", TranslationUtils.getText(CartTranslations.INSTANCE.getEmptyCartWarning(),
                getResources().getString(R.string.empty_cart_warning_message)));
    }

    /**
     * On confirm, empties the cart database, records analytics, reloads the now-empty list and
     * updates the badge.
     */
    private class ClearCartListener implements AlertPopup.Listener {
        @Override
        public void onConfirm() {
            try {
                DatabaseHelper.clearCart(localDatabase);
                AnalyticsUtils.trackClearCart(context);
                cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                updateEmptyState();

                SessionUtils.updateCartBadge(context, activity);
            } catch (Exception e) {
                MyApplicationKt.logException(e, true);
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Asks the spent-rules endpoint how many credits apply to this cart; it needs a signed-in user
     * and sends each item's id, decoded variant id and quantity with the total.
     */
    public void loadCreditPoints() {
        try {
            String customerId = SessionUtils.encodeCustomerId(UserManager.getCurrentUser().id);
            JSONObject creditRequest = new JSONObject();
            JSONObject cartJson = new JSONObject();
            JSONArray itemArray = new JSONArray();
            JSONObject itemObject;
            for (Product cartItem : cartItems) {
                itemObject = new JSONObject();
                try {
                    itemObject.put("id", cartItem.getProductID());
                    itemObject.put("variant_id", decodeVariantId(cartItem.getOptionString()));
                    itemObject.put("quantity", cartItem.getQuantity());
                    itemArray.put(itemObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cartJson.put("total_price", totalPrice);
            cartJson.put("items", itemArray);
            creditRequest.put("cart_json", cartJson);
            ApiClient.post(
                    Constants.BASE_API_URL + "/v1/get_spent_rules?appid=" + Constants.APP_ID
                            + "&customer_id=" + customerId,
                    creditRequest,
                    new ResponseCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                // Only a "success" status updates the credits; the card shows only
                                // when the applicable credits are not zero.
                                if (result.has("status") && result.optString("status").equalsIgnoreCase("success")) {
                                    if (result.has("total_credits")) {
                                        previousCredits = result.optString("total_credits");
                                    }
                                    if (result.has("applicable_credits")) {
                                        applicableCredits = result.optString("applicable_credits");
                                        // A non-numeric value throws, which the catch below ends
                                        // quietly with rewardPoints unchanged.
                                        rewardPoints = Float.valueOf(applicableCredits);
                                        if (AppConfig.rewardifyFlagEnabled || AppConfig.flitsEnabled) {
                                            if (UserManager.getCurrentUser() != null) {
                                                if (rewardPoints == 0.0f) {
                                                    rewardsCard.setVisibility(View.GONE);
                                                } else {
                                                    rewardsCard.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    }
                                    updateRewardsText();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {

                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    /**
     * Shows the rewards card for a non-empty cart when a rewards integration is on and a user is
     * signed in, with points from applicable credits or the user's stored points.
     */
    private void setupRewards() {
        try {
            // In bindViews the cart is still the fresh empty list, so this call only shows the
            // empty state; onResume runs it again after setupCartList has loaded the items.
            if (!updateEmptyState()) {
                if (!AppConfig.rewardifyFlagEnabled && !AppConfig.flitsEnabled) {
                    rewardsCard.setVisibility(View.GONE);
                } else if (UserManager.getCurrentUser() == null) {
                    rewardsCard.setVisibility(View.GONE);
                } else {
                    if (!applicableCredits.isEmpty()) {
                        rewardPoints = Float.valueOf(applicableCredits);
                    } else {
                        rewardPoints = UserManager.getCurrentUser().currentRewardPoints;
                    }
                    if (rewardPoints == 0.0f) {
                        rewardsCard.setVisibility(View.GONE);
                    } else {
                        rewardsCard.setVisibility(View.VISIBLE);
                    }
                    rewardsCheckBox.setHighlightColor(Color.parseColor(Constants.ACCENT_COLOR));
                    rewardsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onRewardsChecked(buttonView, isChecked));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checking the box redeems credits and stores the returned discount code; unchecking clears
     * the code so the permalink carries no discount.
     */
    private void onRewardsChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            applyStoreCredits(new StoreCreditCallback());
        } else {
            OrderSummaryActivity.discountCode = "";
        }
    }

    /**
     * Stores the redeemed discount code in OrderSummaryActivity.discountCode, where buildCartUrl
     * reads it; any failure clears it.
     */
    private class StoreCreditCallback implements ResponseCallback<String> {
        @Override
        public void onSuccess(final String discountCode) {
            OrderSummaryActivity.discountCode = discountCode;
        }

        @Override
        public void onError(String errorMessage) {
            OrderSummaryActivity.discountCode = "";
        }
    }

    /**
     * Redeems store credits for the cart and returns a discount code; checkout is disabled and the
     * popup shown until the server replies.
     */
    private void applyStoreCredits(ResponseCallback<String> callback) {
        try {
            showLoadingPopup();
            checkoutButton.setEnabled(false);
            String customerId = SessionUtils.encodeCustomerId(UserManager.getCurrentUser().id);
            String creditRedeemAmount = "" + rewardPoints;
            // At most the cart total is redeemed, so 50 points on a 30 total send 30.
            if (totalPrice < rewardPoints) {
                creditRedeemAmount = "" + totalPrice;
            }
            JSONObject creditRequest = new JSONObject();
            // Flits sends applicable credits, cart total and total credits; the other integration
            // sends only the amount, formatted to two decimals rounded down, so 12.349 becomes
            // "12.34".
            if (AppConfig.flitsEnabled) {
                creditRequest.put("credit_redeem_amount", applicableCredits);
                creditRequest.put("cart_total", totalPrice);
                creditRequest.put("total_credits", previousCredits);
            } else {
                try {
                    DecimalFormat df =
                            new DecimalFormat("0.00");
                    df.setRoundingMode(RoundingMode.DOWN);
                    creditRequest.put("credit_redeem_amount", df.format(Float.parseFloat(creditRedeemAmount)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ApiClient.post(
                    Constants.BASE_API_URL + "/v1/apply_store_credits?appid=" + Constants.APP_ID
                            + "&customer_id=" + customerId,
                    creditRequest,
                    new ResponseCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            dismissProgressPopup();
                            checkoutButton.setEnabled(true);
                            try {
                                // A reply without "discount_code" counts as an error and clears
                                // the code.
                                String discountCode = result.getString("discount_code");
                                callback.onSuccess(discountCode);
                            } catch (Exception e) {
                                callback.onError("");
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            dismissProgressPopup();
                            checkoutButton.setEnabled(true);
                            callback.onError("");
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            checkoutButton.setEnabled(true);
            callback.onError("");
        }
    }

    /**
     * With stacked discounts, hides the price detail card, starts the widget with the view model
     * and cart database, and keeps the checkout URL it reports.
     */
    void setupStackDiscount(View view) {
        if (AppConfig.stackDiscountEnabled) {
            priceDetailCard.setVisibility(View.GONE);
            customDeliveryViewModel = ViewModelProviders
                    .of(this, new ViewModelFactory(requireActivity()))
                    .get(CustomDeliveryViewModel.class);
            stackDiscountUi = view.findViewById(R.id.stack_discount_widget);
            stackDiscountUi.init(requireActivity(), customDeliveryViewModel, localDatabase);
            stackDiscountUi.setStackDiscountListener(this::setStackDiscountCheckoutUrl);
            stackDiscountUi.setVisibility(View.VISIBLE);
        }
    }

    private void setPrivateDeliveryRequest(PrivateDeliveryRequest privateDeliveryRequest) {
        this.privateDeliveryRequest = privateDeliveryRequest;
    }

    /**
     * Private delivery needs a chosen service option and a slot date before checkout; a missing
     * request or option shows the choose-a-service toast.
     */
    public void handlePrivateDeliveryCheckout() {
        if (privateDeliveryRequest != null) {
            if (!privateDeliveryRequest.isOptionSelected()) {
                SessionUtils.showErrorToast(requireActivity(), TranslationUtils.getText(
                        CartTranslations.INSTANCE.getSelectServiceOptionAlert(), "Please choose a service"));
                return;
            }
            if (privateDeliveryRequest.getSelectedSlotDate().isEmpty()) {
                SessionUtils.showErrorToast(requireActivity(), TranslationUtils.getText(
                        CartTranslations.INSTANCE.getChoosePickupDateTimeAlert(),
                        "Please choose the date & time of pickup"));
                return;
            }
            onCheckoutClicked();

        } else {
            SessionUtils.showErrorToast(requireActivity(), TranslationUtils.getText(
                    CartTranslations.INSTANCE.getSelectServiceOptionAlert(), "Please choose a service"));
        }
    }

    private void showValidateZipcodeMessage() {
        String validateMessage = TranslationUtils.getText(CartTranslations.INSTANCE.getValidateZipcodeAlert(),
                getResources().getString(R.string.cart_page_alert_validate_zipcode));
        SessionUtils.showErrorToast(requireActivity(), validateMessage);
    }

    private void showInvalidZipcodeMessage() {
        String invalidMessage = TranslationUtils.getText(CartTranslations.INSTANCE.getInvalidZipcodeAlert(),
                getResources().getString(R.string.cart_page_alert_invalid_zipcode));
        SessionUtils.showErrorToast(requireActivity(), invalidMessage);
    }

    /**
     * Sums retail and selling prices times quantity and updates every total, the discount line and
     * the shared totals, then refreshes credits, the Zapiet block, the free-shipping hint and
     * stacked discounts. Two items at retail 10 and selling 8, plus one at 12 and 12, give retail
     * 32, selling 28 and a discount of "-4".
     */
    private void updateCartTotals() {
        try {
            float totalSellingPrice = 0;
            float totalRetailPrice = 0;

            for (Product cartItem : cartItems) {
                totalRetailPrice += (cartItem.getRetailPrice() * cartItem.getQuantity().intValue());
                totalSellingPrice += (cartItem.getSellingPrice() * cartItem.getQuantity().intValue());
            }
            mrpTotalText.setText(PriceFormatter.format(totalRetailPrice));
            totalPrice = totalSellingPrice;
            bottomTotalText.setText(PriceFormatter.format(totalSellingPrice));
            cartSellingTotal = totalSellingPrice;
            topTotalText.setText(PriceFormatter.format(totalSellingPrice));
            discountTotalText.setText("-" + PriceFormatter.format(totalRetailPrice - totalSellingPrice));
            discountTotalText.setTextColor(Color.parseColor(Constants.DISCOUNT_TEXT_COLOR));
            // The item count is kept in a shared constant for use outside this fragment.
            Constants.previousCartItemsCount = cartItems.size();
            updateRewardsText();

            // With Flits, credits are reloaded for the new total and the box is unchecked, which
            // clears any discount code redeemed for the old total.
            if (AppConfig.flitsEnabled && UserManager.getCurrentUser() != null) {
                loadCreditPoints();
                rewardsCheckBox.setChecked(false);
            }
            CartActivity.cartTotal = cartSellingTotal;
            // An empty cart skips the Zapiet, free-shipping and stacked-discount steps.
            if (cartItems.size() > 0) {
                if (zapietHelper != null) {
                    zapietUnavailable = zapietHelper.isCheckoutBlocked();
                }
                if (freeShippingHint) {
                    if (!AppConfig.multiCurrencyEnabled) {
                        updateMinCartValue(cartSellingTotal);
                    } else {
                        updateMinCartValue(convertCurrency(cartSellingTotal));
                    }
                } else {
                    minValueView.setVisibility(View.GONE);
                }
                if (AppConfig.stackDiscountEnabled) {
                    applyStackDiscount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a price as price × baseRate ÷ selectedRate, so 100 with rates 1.0 and 0.5 becomes
     * 200; with no selected currency, or on any failure, the price comes back unchanged.
     */
    private Float convertCurrency(float price) {
        try {
            String baseCurrency = CurrencyConverter.baseCurrency;
            String selectedCurrency = PreferenceStore.INSTANCE.get("selected_currency_code", "").toString();

            if (selectedCurrency.length() > 0) {
                JSONObject rates = CurrencyConverter.exchangeRates;
                double baseRate = rates.getDouble(baseCurrency);
                double selectedRate = rates.getDouble(selectedCurrency);
                return (float) (price * baseRate / selectedRate);
            } else {
                return price;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return price;
    }

    /**
     * Shows the shared delivery widget for either custom or private delivery and stores what it
     * reports: CustomDeliveryData in one mode, a PrivateDeliveryRequest in the other.
     */
    private void setupCustomDelivery(View view) {
        try {
            if (AppConfig.customDeliveryEnabled) {
                customDeliveryViewModel = ViewModelProviders
                        .of(this, new ViewModelFactory(getActivity()))
                        .get(CustomDeliveryViewModel.class);
                customDeliveryUi = view.findViewById(R.id.customDeliveryUI);
                customDeliveryUi.setVisibility(View.VISIBLE);
                customDeliveryUi.setCustomDeliveryListener(new CustomDeliveryUI.CustomDeliveryListener() {
                    @Override
                    public void onDataChanged(CustomDeliveryData data) {
                        customDeliveryData = data;
                    }
                });

            } else if (AppConfig.privateDeliveryEnabled) {
                customDeliveryViewModel = ViewModelProviders
                        .of(this, new ViewModelFactory(requireActivity()))
                        .get(CustomDeliveryViewModel.class);
                customDeliveryUi = view.findViewById(R.id.customDeliveryUI);
                customDeliveryUi.setVisibility(View.VISIBLE);
                customDeliveryUi.setPrivateDeliveryListener(request -> setPrivateDeliveryRequest(request));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the terms card only checks the box; unchecking needs the box itself.
     */
    private void acceptTerms(View view) {
        termsCheckBox.setChecked(true);
    }

    /**
     * Sends the cart to the Zapiet endpoint: items with a variant send product id, decoded variant
     * id, vendor, type and tags; others send only the product id. The reply replaces
     * zapietCartItems in place and is applied without removing out-of-stock items.
     */
    private void fetchDeliverySlotCart() {
        try {
            if (cartItems.size() == 0) {
                return;
            }
            // Checkout stays disabled until updateCartWithDeliveryInfo enables it again, unless
            // Zapiet blocks checkout.
            checkoutButton.setEnabled(false);
            JSONArray jsonarray = new JSONArray();
            JSONObject mainObject = new JSONObject();

            JSONObject jsonobject;
            for (Product cartItem : cartItems) {
                jsonobject = new JSONObject();
                try {
                    if (cartItem.optionString != null) {
                        if (!cartItem.optionString.isEmpty()) {
                            JSONObject tempObject = new JSONObject();
                            tempObject.put("product_id", cartItem.getProductID());
                            String variantId = decodeVariantId(cartItem.optionString);
                            tempObject.put("variant_id", variantId);
                            tempObject.put("vendor", decodeVariantId(cartItem.vendor));
                            tempObject.put("product_type", decodeVariantId(cartItem.productType));
                            tempObject.put("tags", cartItem.tags);

                            jsonarray.put(tempObject);
                        } else {
                            jsonobject.put("product_id", cartItem.getProductID());
                            jsonarray.put(jsonobject);
                        }
                    } else {
                        jsonobject.put("product_id", cartItem.getProductID());
                        jsonarray.put(jsonobject);
                    }
                    mainObject.put("products", jsonarray);
                } catch (JSONException e) {
                    MyApplicationKt.logException(e, true);
                    e.printStackTrace();
                }
            }
            ApiClient.fetchZapietCart(mainObject.toString(), new ApiClient.ProductsCallback() {
                @Override
                public void onProductsLoaded(List<Product> remoteDeliverySlotCart, List<Product> productList) {
                    zapietCartItems.clear();
                    zapietCartItems.addAll(remoteDeliverySlotCart);
                    updateCartWithDeliveryInfo(zapietCartItems, deliveryOption, false);
                }
            });
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Reloads the cart from the database first so the delivery request reflects the latest
     * quantities.
     */
    private void fetchDeliveryOptionsFromDb(final boolean refreshItems) {
        try {
            if (localDatabase.isReady()) {
                cartItems = DatabaseHelper.getCartItems(localDatabase, "");
                fetchDeliverySlotCart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the product list to the stock endpoint and applies the reply through
     * refreshCartAfterStockCheck.
     */
    private void fetchCartProducts(JSONObject mainObject) {
        ApiClient.fetchCartStock(mainObject.toString(), new ApiClient.ProductsCallback() {
            @Override
            public void onProductsLoaded(List<Product> remoteCart, List<Product> productList) {
                refreshCartAfterStockCheck(remoteCart);
            }
        });
    }

    /**
     * Shopify refresh: builds the product list (with product handles when min/max is on), then
     * uses the Zapiet endpoint with out-of-stock removal when that mode is on, or the stock
     * endpoint otherwise.
     */
    private void refreshShopifyCart() {
        try {
            if (cartItems.size() == 0) {
                return;
            }
            // The popup and the disabled button are undone by updateCartWithDeliveryInfo or
            // refreshCartAfterStockCheck.
            showLoadingPopup();
            checkoutButton.setEnabled(false);
            JSONArray jsonarray = new JSONArray();
            JSONObject jsonobject, mainObject = new JSONObject();
            for (Product cartItem : cartItems) {
                jsonobject = new JSONObject();
                try {
                    if (cartItem.optionString != null) {
                        if (!cartItem.optionString.isEmpty()) {
                            JSONObject tempObject = new JSONObject();
                            tempObject.put("product_id", cartItem.getProductID());
                            String variantId = decodeVariantId(cartItem.optionString);
                            tempObject.put("variant_id", variantId);
                            if (AppConfig.minMaxifyEnabled) {
                                tempObject.put("handle",
                                        Constants.cartProductsHandle.get(cartItem.getProductID()));
                            }
                            jsonarray.put(tempObject);
                        } else {
                            jsonobject.put("product_id", cartItem.getProductID());
                            if (AppConfig.minMaxifyEnabled) {
                                jsonobject.put("handle",
                                        Constants.cartProductsHandle.get(cartItem.getProductID()));
                            }
                            jsonarray.put(jsonobject);
                        }
                    } else {
                        jsonobject.put("product_id", cartItem.getProductID());
                        if (AppConfig.minMaxifyEnabled) {
                            jsonobject.put("handle",
                                    Constants.cartProductsHandle.get(cartItem.getProductID()));
                        }
                        jsonarray.put(jsonobject);
                    }
                    mainObject.put("products", jsonarray);
                } catch (JSONException e) {
                    dismissProgressPopup();
                    e.printStackTrace();
                }
            }
            if (!AppConfig.instorePickupLocalDeliveryEnabled) {
                if (AppConfig.zapietDeliveryOptionsEnabled) {
                    ApiClient.fetchZapietCart(mainObject.toString(), new ApiClient.ProductsCallback() {
                        @Override
                        public void onProductsLoaded(List<Product> remoteCartItems, List<Product> productList) {
                            zapietCartItems.clear();
                            zapietCartItems.addAll(remoteCartItems);
                            updateCartWithDeliveryInfo(zapietCartItems, deliveryOption, true);
                        }
                    });
                } else {
                    fetchCartProducts(mainObject);
                }
            } else {
                fetchCartProducts(mainObject);
            }
        } catch (Exception e) {
            dismissProgressPopup();
            e.printStackTrace();
        }
    }

    private void openWishlist(View view) {
        Intent intent = new Intent(context, WishlistActivity.class);
        startActivity(intent);
    }

    /**
     * Creates a store checkout for the order; on success it builds the web checkout URL with a
     * locale, tracks it, applies the auto coupon when configured, and opens checkout.
     */
    private void createShopifyCheckout(final Order currentOrder, final boolean isGuestCheckout) {
        CheckoutRepository.INSTANCE.createCheckout(currentOrder, new ResponseCallback<Order>() {
            private void handleError(String errorMessage, Order order, boolean guestCheckout) {
                try {
                    // A "generic" error shows the translated default message, a lost connection
                    // offers a retry, and anything else is shown as it came.
                    String errorMsg = errorMessage.equals("generic")
                            ? TranslationUtils.getText(OrderTranslations.INSTANCE.getGenericOrderError(),
                            getResources().getString(R.string.generic_create_order_error_message))
                            : errorMessage;
                    if (errorMessage.contains("Connection lost")) {
                        showConnectionLostDialog(order, guestCheckout);
                    } else {
                        AlertPopup alertDialog = new AlertPopup();
                        alertDialog.showMessage(activity, getResources().getString(R.string.title_message_text),
                                errorMsg);
                    }
                } catch (Exception e) {
                    MyApplicationKt.logException(e, true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Order checkoutOrder) {
                dismissProgressPopup();
                // With private delivery, the request's locale is added to the returned URL when
                // set; otherwise the stored checkout URL gets the app language, for example
                // "&locale=en".
                if (AppConfig.privateDeliveryEnabled) {
                    if (!checkoutOrder.getPrivateDeliveryCheckoutRequest().getLocale().isEmpty()) {
                        checkoutOrder.shopifyWebCheckoutURL = checkoutOrder.shopifyCheckoutURL + "&locale="
                                + checkoutOrder.getPrivateDeliveryCheckoutRequest().getLocale();
                    } else {
                        checkoutOrder.shopifyWebCheckoutURL = PreferenceStore.INSTANCE.get("CHECKOUT_URL", "").toString()
                                + "&locale=" + TranslationUtils.getLanguageCode();
                    }
                } else {
                    checkoutOrder.shopifyWebCheckoutURL = PreferenceStore.INSTANCE.get("CHECKOUT_URL", "").toString()
                            + "&locale=" + TranslationUtils.getLanguageCode();
                }
                AnalyticsUtils.trackCheckout(checkoutOrder, 1, context);
                trackCartCampaigns();
                if (AppConfig.autoApplyCouponEnabled) {
                    if (AppConfig.addonConfigJson.has("auto_coupon")) {
                        try {
                            String couponCode = AppConfig.addonConfigJson.getJSONObject(
                                    "auto_coupon").getString("coupon_code");
                            if (couponCode.length() > 0) {
                                applyCoupon(checkoutOrder, couponCode);
                            } else {
                                openCheckoutPage(checkoutOrder);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        openCheckoutPage(checkoutOrder);
                    }
                } else {
                    openCheckoutPage(checkoutOrder);
                }
            }

            @Override
            public void onError(String errorMessage) {
                dismissProgressPopup();
                // Errors are handled on the main thread because they show dialogs.
                new Handler(Looper.getMainLooper()).post(() -> handleError(errorMessage, currentOrder, isGuestCheckout));
            }
        });
    }

    /**
     * Updates the stored checkout with this order; analytics run before the update here, and on
     * success the URL and coupon steps match createShopifyCheckout.
     */
    private void updateShopifyCheckout(final String checkoutId, final Order currentOrder, final boolean isGuestCheckout) {
        AnalyticsUtils.trackCheckout(currentOrder, 1, context);
        trackCartCampaigns();
        CheckoutRepository.INSTANCE.updateCheckout(currentOrder, checkoutId, new ResponseCallback<Order>() {
            private void handleError(String errorMessage, Order order, boolean guestCheckout) {
                try {
                    String errorMsg = errorMessage.equals("generic")
                            ? getResources().getString(R.string.generic_create_order_error_message)
                            : errorMessage;
                    if (errorMessage.contains("Connection lost")) {
                        showConnectionLostDialog(order, guestCheckout);
                    } else if (errorMessage.contains("Checkout is already completed")) {
                        PreferenceStore.INSTANCE.put("CHECKOUT_ID", "");
                        createShopifyCheckout(order, guestCheckout);
                    } else {
                        AlertPopup alertDialog = new AlertPopup();
                        alertDialog.showMessage(activity, getResources().getString(R.string.title_message_text),
                                errorMsg);
                    }
                } catch (Exception e) {
                    MyApplicationKt.logException(e, true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Order checkoutOrder) {
                dismissProgressPopup();
                if (AppConfig.privateDeliveryEnabled) {
                    if (!checkoutOrder.getPrivateDeliveryCheckoutRequest().getLocale().isEmpty()) {
                        checkoutOrder.shopifyWebCheckoutURL = checkoutOrder.shopifyCheckoutURL + "&locale="
                                + checkoutOrder.getPrivateDeliveryCheckoutRequest().getLocale();
                    } else {
                        checkoutOrder.shopifyWebCheckoutURL = PreferenceStore.INSTANCE.get("CHECKOUT_URL", "").toString()
                                + "&locale=" + TranslationUtils.getLanguageCode();
                    }
                } else {
                    checkoutOrder.shopifyWebCheckoutURL = PreferenceStore.INSTANCE.get("CHECKOUT_URL", "").toString()
                            + "&locale=" + TranslationUtils.getLanguageCode();
                }
                if (AppConfig.autoApplyCouponEnabled) {
                    if (AppConfig.addonConfigJson.has("auto_coupon")) {
                        try {
                            String couponCode = AppConfig.addonConfigJson.getJSONObject(
                                    "auto_coupon").getString("coupon_code");
                            if (couponCode.length() > 0) {
                                applyCoupon(checkoutOrder, couponCode);
                            } else {
                                openCheckoutPage(checkoutOrder);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        openCheckoutPage(checkoutOrder);
                    }
                } else {
                    openCheckoutPage(checkoutOrder);
                }
            }

            @Override
            public void onError(String errorMessage) {
                dismissProgressPopup();
                new Handler(Looper.getMainLooper()).post(() -> handleError(errorMessage, currentOrder, isGuestCheckout));
            }
        });
    }

    /**
     * Stores the order, then sends a signed-out user to sign in when native and guest checkout are
     * both on; otherwise opens the checkout.
     */
    private void openCheckoutPage(Order order) {
        try {
            AppConfig.setCurrentOrder(order);
            if (AppConfig.nativeCheckoutEnabled && UserManager.getCurrentUser() == null
                    && AppConfig.guestCheckoutEnabled) {
                Intent intent = new Intent(activity, LoginActivityKt.class);
                intent.putExtra("source", "cart");
                startActivity(intent);
            } else {
                Navigator.openCheckout(order, context, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the coupon to the checkout; on failure checkout still opens with the order as it
     * was.
     */
    private void applyCoupon(Order checkoutOrder, String couponCode) {
        try {
            CheckoutRepository.INSTANCE.applyCoupon(couponCode, checkoutOrder, new ResponseCallback<Order>() {
                @Override
                public void onSuccess(Order order) {
                    order.shopifyWebCheckoutURL = PreferenceStore.INSTANCE.get("CHECKOUT_URL", "").toString()
                            + "&locale=" + TranslationUtils.getLanguageCode();
                    openCheckoutPage(order);
                }

                @Override
                public void onError(String errorMessage) {
                    openCheckoutPage(checkoutOrder);
                }
            });
        } catch (Exception e) {
            MyApplicationKt.logException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Reports cart items that came from live-video or rewynd campaigns; the array keeps one slot
     * per cart item, with null for others.
     */
    private void trackCartCampaigns() {
        try {
            String campaignType = "";
            campaignViewModel = ViewModelProviders
                    .of(this, new ViewModelFactory(context))
                    .get(CampaignViewModel.class);
            CampaignItem[] cartCampaignItems = new CampaignItem[cartItems.size()];
            for (int i = 0; i < cartItems.size(); i++) {
                // A cart of a live-video item and a plain item gives [item, null] with the
                // live-video type; when both kinds appear, the later item's type is used.
                if (cartItems.get(i).getCampaignId().contains("live_video")) {
                    campaignType = CampaignTracker.Companion.getLiveVideoType();
                    cartCampaignItems[i] = new CampaignItem(cartItems.get(i).getProductID(),
                            cartItems.get(i).getName(), cartItems.get(i).getCampaignId());
                } else if (cartItems.get(i).getCampaignId().contains("rewynd")) {
                    campaignType = CampaignTracker.Companion.getRewyndType();
                    cartCampaignItems[i] = new CampaignItem(cartItems.get(i).getProductID(),
                            cartItems.get(i).getName(), cartItems.get(i).getCampaignId());
                }
            }
            // Nothing is sent when no item came from a campaign.
            if (!campaignType.isEmpty()) {
                CampaignTracker.Companion tracker = CampaignTracker.Companion;
                tracker.trackCart(campaignViewModel, cartCampaignItems, tracker.getCartEvent(), campaignType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the threshold from "rest_of_the_world": empty means -1 (hidden), otherwise the value
     * converted when multiple currencies are on; a missing key leaves the threshold unchanged.
     */
    private void parseFreeShippingMin(JSONObject value) {
        try {
            String restOfWorldMin = value.getString("rest_of_the_world");
            if (restOfWorldMin.isEmpty()) {
                freeShippingMin = -1f;
            } else {
                if (!AppConfig.multiCurrencyEnabled) {
                    freeShippingMin = Float.parseFloat(restOfWorldMin);
                } else {
                    freeShippingMin = convertCurrency(Float.parseFloat(restOfWorldMin));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the checkout URL returned by the stacked-discount widget in the browser screen.
     */
    private void openCheckoutBrowser() {
        Intent intent = new Intent(requireActivity(), BrowserActivity.class);
        intent.putExtra("url", stackDiscountCheckoutUrl);
        intent.putExtra("screenName",
                TranslationUtils.getText(CartTranslations.INSTANCE.getCheckoutButtonTitle(),
                        getResources().getString(R.string.checkout_button_title)));
        startActivity(intent);
    }

    /**
     * Called by the stacked-discount widget; a non-empty URL makes onCheckoutClicked open it
     * directly.
     */
    private void setStackDiscountCheckoutUrl(String stackDiscountCheckoutUrl) {
        this.stackDiscountCheckoutUrl = stackDiscountCheckoutUrl;
    }

    /**
     * Lets the widget recompute its discounts after the cart totals change.
     */
    private void applyStackDiscount() {
        stackDiscountUi.refresh();
    }

    /**
     * Loads the translated special instructions HTML; its containers are shown only after the page
     * finishes loading, and the top total view is hidden whenever instructions exist.
     */
    private void loadSpecialInstruction() {
        try {
            String specialInstruction = TranslationUtils.getText(CartTranslations.INSTANCE.getSpecialInstructionHtml(), "");
            if (specialInstruction.length() > 0) {
                // Backslashes are removed and the HTML is loaded as base64, as with the terms.
                String cleaned = specialInstruction.replace("\\", "");
                specialInstructionWebView.setHorizontalScrollBarEnabled(false);
                specialInstructionWebView.setWebChromeClient(new WebChromeClient());
                specialInstructionWebView.getSettings().setJavaScriptEnabled(true);
                String encodedHtml = Base64.encodeToString(cleaned.getBytes(StandardCharsets.UTF_8),
                        Base64.DEFAULT);
                specialInstructionWebView.loadData(encodedHtml,
                        "text/html; charset=utf-8", "base64");
                specialInstructionWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Showing the view only after loading avoids an empty box during the load.
                        specialInstructionWebView.setVisibility(View.VISIBLE);
                        specialInstructionParent.setVisibility(View.VISIBLE);
                    }
                });
                topTotalView.setVisibility(View.GONE);
            } else {
                specialInstructionWebView.setVisibility(View.GONE);
                specialInstructionParent.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
