/*
 * Builds the account screen: it shows the user's details, default address, latest order, an
 * optional rewards card and a seasonal snow effect, and it offers a logout action in the options
 * menu. onViewCreated calls setupContent, which fills labels, wires the rows, and loads orders
 * through OrdersViewModel, whose callback fills the latest-order card; when price testing is on,
 * it also registers the device or refreshes its session through LeafletViewModel. onResume and
 * onHiddenChanged reload the data whenever the screen becomes visible again, gated by the shared
 * hidden flag. sourceValue, set by newInstance or by the activity's intent, decides where logout
 * leads: either the host MainFragment's home tab, or the end of the activity.
 */
package com.qualaro.robin.kotlin.ui.myaccount.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider

import core.shared.data.leaflet.LeafletStore
import app.core.model.AppConfig
import app.core.model.Constants
import app.core.model.Order
import app.core.model.UserManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.hurgiofficial.R
import com.jetradarmobile.snowfall.SnowfallView
import com.qualaro.robin.activity.NewAddressActivity
import com.qualaro.robin.activity.RewardsActivity
import com.qualaro.robin.database.DatabaseHelper
import com.qualaro.robin.database.LocalDatabase
import com.qualaro.robin.fragment.MainFragment
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.data.remote.request.LeafletRequest
import com.qualaro.robin.kotlin.data.remote.request.PriceTestingRequest
import com.qualaro.robin.kotlin.data.viewmodel.LeafletViewModel
import com.qualaro.robin.kotlin.data.viewmodel.OrdersViewModel
import com.qualaro.robin.kotlin.analytics.clevertap.CleverTapManager
import com.qualaro.widget.other.FontTextView as CustomTextView
import com.qualaro.robin.kotlin.translation.TranslationKeys
import com.qualaro.robin.kotlin.utils.ActivityNavigator
import com.qualaro.robin.kotlin.helper.ErrorLogger
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import com.qualaro.robin.kotlin.ui.myaddress.activity.MyAddressActivityKt
import com.qualaro.robin.kotlin.ui.myorders.activity.MyOrdersActivityKt
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity
import com.qualaro.utils.AnalyticsUtils
import com.qualaro.utils.PriceFormatter
import com.qualaro.utils.SessionUtils
import com.qualaro.utils.TranslationUtils

import java.util.Locale

/**
 * Besides being a Fragment, the class implements LifecycleObserver and adds itself as an observer
 * of its own lifecycle in onCreate.
 */
class MyAccountFragmentKt : Fragment(), LifecycleObserver {

    /**
     * Holds the last value given to onHiddenChanged; onResume reloads nothing while it is true, so
     * a hidden tab does not fetch orders.
     */
    private var hidden = false

    /**
     * Null until onCreateOptionsMenu runs; it is kept so onHiddenChanged can show or hide the
     * logout item later.
     */
    private var menu: Menu? = null
    /**
     * Empty unless newInstance or an intent extra under sourceKey fills it; at logout it is
     * compared with Constants.BOTTOM_BAR_MY_ACCOUNT to choose between switching tabs and finishing
     * the activity.
     */
    private var sourceValue = ""
    /**
     * The same key reads the incoming extra in setupClickListeners and tags the intents sent to
     * the address screens.
     */
    private var sourceKey = "source"
    /**
     * Sent as the source extra to MyAddressActivityKt and NewAddressActivity, so those screens can
     * tell they were opened from here.
     */
    private var screenName = "myaccount"
    /**
     * Given to the radius of all four cards in applyTranslations, so they share one corner size.
     */
    private val cardRadius = 10f
    /**
     * Passed as the first argument to ErrorLogger.logError when fetching orders fails.
     */
    private val latestOrderLabel = "Latest order : "

    /**
     * Set only by newInstance and may be null; logout and onResume call its openHomeTab to leave
     * this screen when it sits in the bottom bar.
     */
    var mainFragment: MainFragment? = null

    /**
     * Created on first access, which is in loadRecentOrders; requireContext means that access must
     * happen while the fragment is attached, and ViewModelProvider scopes the instance to this
     * fragment.
     */
    private val ordersViewModel: OrdersViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireContext())).get(OrdersViewModel::class.java)
    }
    /**
     * Built the same lazy way, but only reached when AppConfig.isPriceTestingEnabled leads
     * setupContent into registerDevice or fetchPriceTestingSession.
     */
    private val leafletViewModel: LeafletViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireContext())
        ).get(LeafletViewModel::class.java)
    }


    /**
     * Used only by logout when clearCartOnLogoutEnabled is set: it opens the local database,
     * clears the cart, closes it again and refreshes the cart count. If clearCart throws, close
     * and the refresh are skipped and the exception is only printed.
     */
    private fun clearLocalData() {
        try {
            val localDatabase = LocalDatabase(context)
            localDatabase.open()
            DatabaseHelper.clearCart(localDatabase)
            localDatabase.close()
            AnalyticsUtils.refreshCartCount(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Signs out of Google with the default sign-in options, then writes false to the "GOOGLE
     * SOCIAL LOGIN" flag that logout checks. The flag is cleared straight after signOut is called,
     * without waiting for the returned task.
     */
    private fun signOutGoogle() {
        try {
            val googleSignInClient = GoogleSignIn.getClient(
                requireContext(),
                GoogleSignInOptions.DEFAULT_SIGN_IN
            )
            googleSignInClient.signOut()
            PreferenceStore.put("GOOGLE SOCIAL LOGIN", false)
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Fills the latest-order card from orders[0], so the first element is taken as the latest. The
     * status text comes from the translation of orderStatusTranslateKey when that key is
     * non-empty, and from the raw orderStatus otherwise; its first character is then upper-cased,
     * so "pending" becomes "Pending". The text colour is chosen from the raw status. An empty list
     * hides the card.
     */
    private fun showRecentOrder(orders: List<Order>) {
        try {
            var strRecentOrderStatus: String
            if (orders.isNotEmpty()) {
                val recentOrder = orders[0]
                if (recentOrder.orderStatusTranslateKey.isNotEmpty()) {
                    // getRawText may give null; the !! then throws, the catch at the end logs it,
                    // and the card is left as it was.
                    var orderStatus = TranslationUtils.getRawText(recentOrder.orderStatusTranslateKey)
                    strRecentOrderStatus = orderStatus!!.substring(0, 1)
                        .uppercase(Locale.getDefault()) + orderStatus.substring(1)
                } else {
                    var rawOrderStatus = recentOrder.orderStatus
                    // A null or empty raw status makes !! or substring throw in the same way,
                    // which also ends in the catch.
                    strRecentOrderStatus = rawOrderStatus!!.substring(0, 1)
                        .uppercase(Locale.getDefault()) + rawOrderStatus.substring(1)
                }

                // Colours match the raw status case-insensitively, whatever language the displayed
                // text is in.
                if (recentOrder.orderStatus?.equals("pending", ignoreCase = true) == true) {
                    requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)
                        .setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.order_status_pending
                            )
                        )
                } else if (recentOrder.orderStatus?.equals(
                        "refunded",
                        ignoreCase = true
                    ) == true
                ) {
                    requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)
                        .setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.order_status_refunded
                            )
                        )

                } else if (recentOrder.orderStatus?.equals(
                        "voided",
                        ignoreCase = true
                    ) == true
                ) {
                    requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)
                        .setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.order_status_voided
                            )
                        )

                } else if (recentOrder.orderStatus?.equals(
                        "paid",
                        ignoreCase = true
                    ) == true || recentOrder.orderStatus?.equals(
                        "delivered",
                        ignoreCase = true
                    ) == true
                ) {
                    // "paid" and "delivered" share one colour.
                    requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)
                        .setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.order_status_paid
                            )
                        )
                } else {
                    // Any other status, including a null one, gets the same colour as "pending".
                    requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)
                        .setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.order_status_pending
                            )
                        )
                }

                // The text is set after the colour branch, so both the translated text and the
                // colour from the raw status end up on the one view.
                requireView().findViewById<CustomTextView>(R.id.tvOrderStatus).text =
                    (strRecentOrderStatus)
                requireView().findViewById<CustomTextView>(R.id.tvOrderId).text =
                    recentOrder.orderNumber
                requireView().findViewById<CustomTextView>(R.id.tvOrderDate).text =
                    recentOrder.orderDate
                // totalPrice is shown as PriceFormatter formats it, not as raw text.
                requireView().findViewById<CustomTextView>(R.id.tvOrderTotal).text =
                    PriceFormatter.format(recentOrder.totalPrice)
                val latestOrderLayout = requireView().findViewById<LinearLayoutCompat>(R.id.llMyAccountRecentOrder)
                // The card is shown only after every field is filled; if any earlier step throws,
                // its visibility stays unchanged.
                latestOrderLayout.visibility = View.VISIBLE
            } else {
                val latestOrderLayout = requireView().findViewById<LinearLayoutCompat>(R.id.llMyAccountRecentOrder)
                latestOrderLayout.visibility = View.GONE
            }

        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Shows a yes/no dialog whose texts come from translations, with string resources as the
     * fallbacks. Only the positive action logs out; the negative action is an empty lambda, so
     * dismissing the dialog changes nothing.
     */
    private fun showLogoutDialog() {
        ActivityNavigator.showConfirmDialog(
            requireActivity(),
            TranslationUtils.getText(
                TranslationKeys.logoutWarningMessage(),
                resources.getString(R.string.logout_warning_message)
            ),
            TranslationUtils.getText(
                "generic_alert_button_yes",
                resources.getString(R.string.alert_positive_yes)
            ),
            TranslationUtils.getText(
                "generic_alert_button_no",
                resources.getString(R.string.alert_negtive_no)
            ),
            {
                try {
                    // Stored credentials and the checkout id are overwritten with empty strings
                    // rather than removed.
                    PreferenceStore.put("CustomerEmailPrefs", "")
                    PreferenceStore.put("CustomerPassword", "")

                    PreferenceStore.put("USER EMAIL", "")
                    PreferenceStore.put(
                        "USER PASSWORD",
                        ""
                    )
                    PreferenceStore.put(
                        "CHECKOUT_ID",
                        ""
                    )
                    // Resets the default-address index to 0; bindUserDetails reads this index to
                    // pick an entry from addressList.
                    PreferenceStore.put(resources.getString(R.string.default_address), 0)

                    if (AppConfig.clearCartOnLogoutEnabled) {
                        clearLocalData()
                    }

                    // CleverTap is told about the logout only when both the constant and the
                    // remote config flag allow it.
                    if (Constants.IS_CLEVERTAP_ENABLED && AppConfig.cleverTapEnabled) {
                        CleverTapManager.onUserLogout(requireContext())
                    }

                    // The user and session are cleared before the Google check; that check reads
                    // PreferenceStore, which logout does not clear for this key, so the flag is
                    // still there.
                    UserManager.logoutUser()
                    SessionUtils.clearSession()

                    // The stored value goes through toString().toBoolean(), so only a value whose
                    // text is "true" (any case) triggers the Google sign-out.
                    if (PreferenceStore.get(
                            "GOOGLE SOCIAL LOGIN",
                            false
                        ).toString().toBoolean()
                    ) {
                        signOutGoogle()
                    }
                    Constants.setAutoLoginEnabled(requireContext(), false)

                    // When the source matches the bottom-bar constant, logout stays in this
                    // activity and asks mainFragment to open its home tab. Any other source,
                    // including the empty default, ends the host activity.
                    if (sourceValue.equals(
                            Constants.BOTTOM_BAR_MY_ACCOUNT,
                            ignoreCase = true
                        )
                    ) {
                        mainFragment!!.openHomeTab()
                    } else {
                        if (AppConfig.onboardPageEnabled) {
                            val preLandingIntent =
                                Intent(requireActivity(), PreLandingActivity::class.java)
                            // NEW_TASK with CLEAR_TASK starts the pre-landing screen as the root
                            // of a fresh task and removes the existing activities from the back
                            // stack.
                            preLandingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(preLandingIntent)
                        }
                        // finish runs whether or not the pre-landing screen was started; with
                        // onboarding off, the activity just closes.
                        requireActivity().finish()
                    }

                } catch (e: Exception) {
                    // Any failure in the steps above is logged, and the steps after it are
                    // skipped.
                    MyApplicationKt.logException(e, true)
                }
            },
            {
            }
        )
    }

    /**
     * The card appears when either rewards flag is on, and its title is translated first; with
     * both flags off it stays hidden.
     */
    private fun setupRewardsCard() {
        try {
            if (AppConfig.flitsEnabled || AppConfig.rewardifyFlagEnabled) {
                requireView().findViewById<CustomTextView>(R.id.tvMyRewardsTitle).text = (
                        TranslationUtils.getText(
                            TranslationKeys.myRewardsTitle(),
                            resources.getString(R.string.my_rewards_title_text)
                        )
                        )
                requireView().findViewById<CardView>(R.id.cvMyAccountRewards).visibility = View.VISIBLE
            } else {
                requireView().findViewById<CardView>(R.id.cvMyAccountRewards).visibility = View.GONE
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Both effects are hidden first and then at most one is shown. Christmas wins when both flags
     * are set, and with neither set both stay hidden.
     */
    private fun setupSnowfall() {
        try {
            val snowfall = requireView().findViewById<SnowfallView>(R.id.snowfallView)
                snowfall.visibility = View.GONE
            val snowfallValentine = requireView().findViewById<SnowfallView>(R.id.snowfallViewValentine)
                snowfallValentine.visibility = View.GONE

            if (AppConfig.christmasEnabled) {
                snowfall.visibility = View.VISIBLE
                snowfallValentine.visibility = View.GONE
            } else if (AppConfig.valentineEnabled) {
                snowfall.visibility = View.GONE
                snowfallValentine.visibility = View.VISIBLE
            }
        }catch (e: Exception){
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Sets up labels and listeners before loading data, and loads the user and orders before any
     * price-testing call.
     */
    private fun setupContent() {
        try {
            applyTranslations()
            setupClickListeners()
            setupRewardsCard()
            setupSnowfall()
            loadRecentOrders()
            // With no stored device id, registration runs and stores the id; every later setup
            // then takes the session branch. For example, the first visit registers, and the
            // second visit fetches a session for the stored id.
            if (AppConfig.isPriceTestingEnabled){
                if (LeafletStore.getLeafletDeviceId(context).isEmpty()){
                    registerDevice()
                }else{
                    fetchPriceTestingSession()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Each label uses TranslationUtils.getText with a string resource as the fallback. If
     * Constants.ACCENT_COLOR cannot be parsed, parseColor throws and the catch skips the card
     * radii that follow.
     */
    private fun applyTranslations() {
        try {
            requireView().findViewById<CustomTextView>(R.id.txtMyOrders).text = TranslationUtils.getText(
                TranslationKeys.myOrdersTitle(), resources.getString(R.string.my_orders_title_text)
            )

            requireView().findViewById<CustomTextView>(R.id.txtOrderDate).text =
                TranslationUtils.getText(TranslationKeys.labelDate(),
                resources.getString(R.string.label_date))
            requireView().findViewById<CustomTextView>(R.id.txtOrderTotal).text =
                TranslationUtils.getText(TranslationKeys.labelTotal(),
                resources.getString(R.string.label_total))
            requireView().findViewById<CustomTextView>(R.id.txtOrderId).text =
                TranslationUtils.getText(TranslationKeys.orderIdLabel(),
                resources.getString(R.string.order_id_label))
            requireView().findViewById<CustomTextView>(R.id.txtOrderStatus).text =
                TranslationUtils.getText(TranslationKeys.orderStatusLabel(),
                resources.getString(R.string.order_status_label))
            requireView().findViewById<CustomTextView>(R.id.tvDefaultAddress).text =
                TranslationUtils.getText(
                    TranslationKeys.myAddressLabel(),
                    resources.getString(R.string.my_address_label)
                )
            requireView().findViewById<CustomTextView>(R.id.noDefaultAddressButtonTxt)
                .setTextColor(Color.parseColor(Constants.ACCENT_COLOR))

            requireView().findViewById<CardView>(R.id.llUserDetails).radius =
                cardRadius
            requireView().findViewById<CardView>(R.id.cvMyAccountOrders).radius =
                cardRadius
            requireView().findViewById<CardView>(R.id.cvMyAccountDefaultAddress).radius = cardRadius
            requireView().findViewById<CardView>(R.id.cvMyAccountRewards).radius = cardRadius
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    /**
     * Reads the source from the host activity's intent and wires the four rows to their screens;
     * only the two address rows tag their intent with screenName.
     */
    private fun setupClickListeners() {
        try {
            val intentValue = requireActivity().intent
            if (intentValue.hasExtra(sourceKey)) {
                // hasExtra guarantees the key is present, and !! also requires its value to be a
                // non-null String. A value found here replaces whatever newInstance set.
                sourceValue = intentValue.getStringExtra(sourceKey)!!
            }

            requireView().findViewById<FrameLayout>(R.id.my_orders_more_layout_in_myAccount)
                .setOnClickListener {
                    val intent = Intent(
                        requireContext(),
                        MyOrdersActivityKt::class.java
                    )
                    startActivity(intent)
                }

            requireView().findViewById<FrameLayout>(R.id.my_rewards_more_layout_in_myAccount).setOnClickListener {
                    val intent = Intent(
                        requireContext(),
                        RewardsActivity::class.java
                    )
                    startActivity(intent)
                }

            requireView().findViewById<FrameLayout>(R.id.my_addresses_more_layout_in_myAccount)
                .setOnClickListener {
                    val intent = Intent(
                        requireContext(),
                        MyAddressActivityKt::class.java
                    )
                    intent.putExtra(sourceKey, screenName)
                    startActivity(intent)
                }

            requireView().findViewById<CustomTextView>(R.id.noDefaultAddressButtonTxt)
                .setOnClickListener {
                    val intent = Intent(
                        requireContext(),
                        NewAddressActivity::class.java
                    )
                    intent.putExtra(sourceKey, screenName)
                    startActivity(intent)
                }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    private fun loadRecentOrders() {
        try {
            // Checks the network before touching the view model; when offline, no data is bound at
            // all.
            if (MyApplicationKt.isNetworkAvailable()) {
                // User details are bound right away; orders arrive later through the callbacks
                // passed to fetchOrders.
                bindUserDetails()
                ordersViewModel.fetchOrders({ orders ->
                    showRecentOrder(orders)
                }, { error ->
                    ErrorLogger.logError(
                        latestOrderLabel,
                        error.toString()
                    )
                })
            } else {
                // The retry action calls this method again, so connectivity is checked anew on
                // every retry.
                ActivityNavigator.showNoInternetDialog(requireActivity()) {
                    loadRecentOrders()
                }
            }

        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }
    /**
     * Builds a PriceTestingRequest from values stored in LeafletStore plus the country code. On
     * success it stores the returned session token and device id (the id as text). Failure is
     * ignored, so the id stays empty and the next setupContent tries to register again.
     */
    private fun registerDevice() {
        val priceTestingRequest = PriceTestingRequest(
            LeafletStore.getLeafletUserId(context),
            LeafletStore.getLeafletDeviceType(context),
            LeafletStore.getLeafletUserId(context),
            LeafletStore.getLeafletZipcode(context),
            LeafletStore.getLeafletCity(context),
            TranslationUtils.getCountryCode(),
            LeafletStore.getLeafletDeviceType(context)
        )
        leafletViewModel.registerDevice(priceTestingRequest, {response ->
            LeafletStore.setLeafletSessionToken(context, response.sessionToken)
            LeafletStore.setLeafletDeviceId(context,response.deviceId.toString())
        }, {
        })

    }
    private fun fetchPriceTestingSession() {
        // The stored device id goes into the path and the app id into the query, for example
        // ".../v4/priceTesting/<deviceId>?appId=<APP_ID>".
        val url = "${Constants.BASE_API_URL}/v4/priceTesting/${LeafletStore.getLeafletDeviceId(context)}?appId=${Constants.APP_ID}"
        // Sends the current session token and city; on success only the token is replaced. Failure
        // keeps the old token.
        leafletViewModel.getPriceTestingSession(LeafletStore.getLeafletSessionToken(context), url, LeafletRequest(LeafletStore.getLeafletCity(context)), {
            LeafletStore.setLeafletSessionToken(context,it.sessionToken)
        },{})
    }

    /**
     * Fills name, email and phone, loads the logo, hides the phone row when the number is empty,
     * and fills or hides the address block. The logo load sits in its own try, so a Glide failure
     * does not stop the address binding.
     */
    private fun bindUserDetails() {
        try {
            requireView().findViewById<CustomTextView>(R.id.tvUserDetailName).text =
                UserManager.getCurrentUser().name
            requireView().findViewById<CustomTextView>(R.id.tvUserDetailEmail).text =
                UserManager.getCurrentUser().email
            requireView().findViewById<CustomTextView>(R.id.tvUserDetailPhone).text =
                UserManager.getCurrentUser().phoneNumber


            try {
                // The bundled mipmap is shown when the URL is empty or null; any other value is
                // loaded as a remote image.
                if (Constants.MY_ACCOUNT_LOGO_URL == "" || Constants.MY_ACCOUNT_LOGO_URL == null) {
                    Glide.with(this).load(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.mipmap.my_account
                        )
                    ).apply(
                        RequestOptions.noTransformation()
                    ).into(
                        requireView().findViewById<AppCompatImageView>(R.id.my_account_logo_iv)
                    )
                } else {
                    Glide.with(this)
                        .load(Constants.MY_ACCOUNT_LOGO_URL)
                        .apply(RequestOptions.noTransformation()).into(
                            requireView().findViewById<AppCompatImageView>(R.id.my_account_logo_iv)
                        )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (UserManager.getCurrentUser().phoneNumber.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.phoneLayout).visibility =
                    View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.phoneLayout).visibility =
                    View.VISIBLE
            }
            // A non-null defaultAddress only decides which branch runs; the address actually shown
            // is then taken from addressList by the stored index.
            if (UserManager.getCurrentUser().defaultAddress != null) {
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddressDetail).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imgDefaultAddressViewAll).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddNewAddress).visibility =
                    View.GONE
                // The preference is cast to Int. An index outside addressList throws, and the
                // outer catch logs it, leaving the address fields as they were; for example, index
                // 1 with two saved addresses shows the second one.
                val defaultAddressIndex: Int = PreferenceStore.get(
                    resources.getString(R.string.default_address), 0
                ) as Int
                UserManager.getCurrentUser().defaultAddress =
                    UserManager.getCurrentUser().addressList.get(defaultAddressIndex)
                // The modified user is passed back to setCurrentUser, so the defaultAddress chosen
                // here becomes the current user's value.
                UserManager.setCurrentUser(UserManager.getCurrentUser())

                requireView().findViewById<CustomTextView>(R.id.tvAddressOne).text =
                    UserManager.getCurrentUser().defaultAddress?.address1
                requireView().findViewById<CustomTextView>(R.id.tvAddressTwo).text =
                    UserManager.getCurrentUser().defaultAddress!!.address2
                // Empty address lines are hidden rather than left as blank rows, filled ones shown.
                if (UserManager.getCurrentUser().defaultAddress!!.address1.isEmpty()) {
                    requireView().findViewById<CustomTextView>(R.id.tvAddressOne).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<CustomTextView>(R.id.tvAddressOne).visibility =
                        View.VISIBLE
                }
                if (UserManager.getCurrentUser().defaultAddress!!.address2.isEmpty()) {
                    requireView().findViewById<CustomTextView>(R.id.tvAddressTwo).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<CustomTextView>(R.id.tvAddressTwo).visibility =
                        View.VISIBLE
                }
                requireView().findViewById<CustomTextView>(R.id.tvCustomerName).text =
                    UserManager.getCurrentUser().defaultAddress!!.name
                requireView().findViewById<CustomTextView>(R.id.tvCity).text =
                    UserManager.getCurrentUser().defaultAddress!!.city
                requireView().findViewById<CustomTextView>(R.id.tvState).text =
                    UserManager.getCurrentUser().defaultAddress!!.state
                requireView().findViewById<CustomTextView>(R.id.tvCountry).text =
                    UserManager.getCurrentUser().defaultAddress!!.country
                requireView().findViewById<CustomTextView>(R.id.tvMobileNumber).text =
                    UserManager.getCurrentUser().defaultAddress!!.phone
                requireView().findViewById<CustomTextView>(R.id.tvPincode).text =
                    UserManager.getCurrentUser().defaultAddress!!.zipcode
            } else {
                // With no default address, the detail block is hidden and the add-address prompt
                // shown, while the view-all arrow stays visible.
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddressDetail).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.imgDefaultAddressViewAll).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddNewAddress).visibility =
                    View.VISIBLE
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here, before any view exists, means the observer is attached for the
        // fragment's whole lifecycle.
        lifecycle.addObserver(this)

    }

    /**
     * Inflates the logout menu and tints item 0 with the toolbar content colour. A missing icon or
     * a bad colour string is logged, and the menu is still stored afterwards for onHiddenChanged.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.myaccount_logout_menu, menu)
        try {
            val menuItem =
                menu.getItem(0)
            menuItem.icon!!.setTint(
                Color.parseColor(Constants.TOOLBAR_CONTENT_COLOR)
            )
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }

        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        return inflater.inflate(
            R.layout.fragment_my_account_kt, container,
            false
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        try {
            // The flag is set before onResume is called, so that call sees the new visibility.
            this.hidden = hidden
            // onResume is called directly when the fragment is shown, which tracks the screen
            // again and reloads the orders.
            if (!hidden) onResume()
            // The menu may be null (before onCreateOptionsMenu) or emptied (the host re-creates it
            // while this is hidden): the exception is only printed. Item 0 is changed only when it
            // is the logout icon.
            val item = menu!!.getItem(0)
            if (hidden) {
                if (item.itemId == R.id.logout_icon) {
                    item.isVisible = false
                }
            } else {
                if (item.itemId == R.id.logout_icon) {
                    item.isVisible = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the logout item is handled here; every other item goes to the default handling.
        return if (item.itemId == R.id.logout_icon) {
            showLogoutDialog()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // The screen is tracked on every resume, including the direct calls from onHiddenChanged,
        // even while hidden.
        AnalyticsUtils.trackScreen("My Account", requireActivity())
        if (!hidden) {
            // With no current user, the screen is left by asking mainFragment to open the home
            // tab; if mainFragment is null, nothing happens.
            if (UserManager.getCurrentUser() != null) {
                // On first display this runs after setupContent has already called
                // loadRecentOrders from onViewCreated, so orders are requested twice.
                loadRecentOrders()
            } else {
                if (mainFragment != null) {
                    mainFragment!!.openHomeTab()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // All setup helpers use requireView, so they can run only from here on, once the view
            // exists.
            setupContent()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
        }
    }

    companion object MyAccountFragmentFactory {

        /**
         * A null source keeps the empty default, and fragmentRef may be null. Both values are set
         * on fields rather than in an arguments Bundle, so they live only as long as this
         * instance.
         */
        fun newInstance(source: String?, fragmentRef: MainFragment?): MyAccountFragmentKt {
            val fragment = MyAccountFragmentKt()
            if (source != null) {
                fragment.sourceValue = source
            }
            fragment.mainFragment = fragmentRef
            return fragment
        }

    }
}
