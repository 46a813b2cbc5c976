/*
 * Drives the login screen. setupViews first styles and fills the layout from app-wide config and
 * translations. It then wires a loading button whose action validates the input and sends either a
 * credential login or an email API login through LoginViewModel. Facebook and Google sign-in fetch
 * a name and email, post them as a social login, and feed the returned password back into the
 * credential login. Every successful path meets in onLoginSuccessHandler, which stores the user in
 * PreferenceStore and routes to the next activity by the source value. Setup order matters: the
 * callback manager, the Google client and the button action must exist before the handlers that
 * dereference them run.
 */
package com.qualaro.robin.kotlin.ui.login.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider

import base.app.helper.DialogHolder
import base.app.helper.EventTracker
import app.core.model.AppConfig
import app.core.model.Constants
import app.core.model.UserManager

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.FirebaseApp
import com.hurgiofficial.R
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.activity.MyAddressActivity
import com.qualaro.robin.activity.NewAddressActivity
import com.qualaro.robin.activity.OrderSummaryActivity
import com.qualaro.robin.fragment.MainFragment
import com.qualaro.robin.helper.dialog.DialogHelper
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import com.qualaro.robin.kotlin.data.remote.model.LoginRequest
import com.qualaro.robin.kotlin.data.remote.model.SocialLoginRequest
import com.qualaro.robin.kotlin.data.viewmodel.LoginViewModel
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity.AudienceLiveVideoActivity
import com.qualaro.robin.kotlin.translation.LoginMessages
import com.qualaro.robin.kotlin.translation.TranslationKeys
import com.qualaro.robin.kotlin.translation.ValidationMessages
import com.qualaro.robin.kotlin.ui.resetpassword.activity.ResetPasswordActivityKt
import com.qualaro.robin.kotlin.utils.ActivityNavigator
import com.qualaro.robin.kotlin.utils.KeyboardUtils
import com.qualaro.utils.AnalyticsUtils
import com.qualaro.utils.CrashReporter
import com.qualaro.utils.Navigator
import com.qualaro.utils.SessionUtils
import com.qualaro.utils.TranslationUtils

import kotlinx.android.synthetic.main.fragment_login_kt.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as a LifecycleObserver in onCreate. All view work starts in onViewCreated,
 * because the synthetic view references need the inflated layout.
 */
class LoginFragmentKt : Fragment(), LifecycleObserver {

    /**
     * Decides where onLoginSuccessHandler routes. newInstance sets it, and setupRegisterSection
     * overwrites it with the activity's source extra. It stays empty when neither supplies a
     * value.
     */
    private var source: String = ""
    /**
     * When true, the register button opens registration without finishing the hosting activity;
     * when false, it finishes the activity after opening it.
     */
    var socialLogin: Boolean = false
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Refreshed on resume, and also after login for the bottom-bar account source; the non-null
     * assertion there means that source needs this set.
     */
    var mainFragment: MainFragment? = null

    /**
     * Set only after a Google result is handed to loginWithSocialProfile; onLoginSuccessHandler
     * reads it to persist the Google social login flag.
     */
    private var googleSignedIn = false

    /**
     * Created only when a Facebook app id is configured. onActivityResult forwards results into it
     * under the same condition, so both checks must stay in step.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Counts credential login tries starting at 1. loginWithCredentials allows a request while it
     * is at most 10, so ten requests go through and the eleventh is refused. It is reset to 1 on
     * success.
     */
    private var loginAttempts = 1

    /**
     * Mirrors onHiddenChanged, so onResume skips the host refresh while this fragment is hidden.
     */
    private var hidden: Boolean = false
    /**
     * Built on first access with a context-backed factory. requireContext throws before the
     * fragment is attached, so touch this only from view-time callbacks.
     */
    private val viewModel: LoginViewModel by lazy {
        val factory = ViewModelFactory(requireContext())
        ViewModelProvider(this, factory).get(LoginViewModel::class.java)
    }
    // Action run when the login button is clicked
    private var loadingButtonAction: (() -> Unit)? = null

    companion object {
        /**
         * Puts source both into the Page argument and straight into the field; a null source
         * leaves the field empty. mainFragment and socialLogin live only in fields, so they are
         * not part of the arguments the system uses when it recreates the fragment.
         */
        fun newInstance(source: String?, fragment: MainFragment?, socialLogin: Boolean): LoginFragmentKt {
            return LoginFragmentKt().apply {
                val args = Bundle()
                source?.let { this.source = it }
                args.putString("Page", source)
                arguments = args
                mainFragment = fragment
                this.socialLogin = socialLogin
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The synthetic view properties used throughout this class resolve against this layout.
        return inflater.inflate(R.layout.fragment_login_kt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // setupViews catches its own exceptions; this outer catch only logs anything thrown
            // while entering it.
            setupViews()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Each helper catches and logs its own exceptions, so one failing step does not stop the rest.
     * The order still matters, because later steps read state that earlier ones set.
     */
    fun setupViews() {
        try {
            /* LOAD LOGO FROM URL*/
            loadStoreLogo()

            /* CHECK AND SHOW REGISTER BUTTON */
            setupRegisterSection()

            /* APPLY BUTTON COLOR */
            applyThemeColors()

            // Set up Forgot password text
            setupForgotPasswordText()

            // Reads back the email that onLoginSuccessHandler saves, so a returning user only has
            // to type the password.
            prefillSavedEmail()

            /*  SET UP FB / GOOGLE BUTTONS VISIBILITY */
            setupSocialButtons()

            /* SETTING UP THE GOOGLE SIGNIN OPTIONS  */
            setupGoogleSignIn()

            // Runs before the click listeners are wired, so Firebase is initialised before any
            // sign-in button can be tapped.
            FirebaseApp.initializeApp(requireContext())

            // Must precede any Facebook flow, since it creates callbackManager, which
            // startFacebookLogin and onActivityResult dereference.
            setupClickListeners()

            /* IMPLEMENTING ONCLICKCALLBACKS TO THE VIEWS */
            setupLoginButtonAction()
            // Must run after setupLoginButtonAction, because it asserts that loadingButtonAction
            // is non-null when binding the click.
            setupLoginButton()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun prefillSavedEmail() {
        try {
            // toString covers whatever type the store returns. When the key is absent the empty
            // default comes back and nothing is filled.
            val email = PreferenceStore.get("CustomerEmailPrefs", "").toString()
            if (email.isNotEmpty()) {
                tiEtEmail.setText(email)
                // Focus moves to the password field so the user can type it straight away.
                tiEtPassword.requestFocus()
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
        // Returning true for the Done action marks it as handled, so pressing Done does not start
        // a login. Other actions keep their default handling.
        tiEtPassword.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_DONE
        }
    }

    /**
     * On Resume of the fragment -> refreshes the main fragment
     * */
    override fun onResume() {
        super.onResume()
        // Logs the screen view on every resume, including returns from other activities.
        AnalyticsUtils.trackScreen("My Account", requireActivity())
        // Refreshes the host only when this fragment is visible and a user is already signed in.
        if (!hidden) {
            if (UserManager.getCurrentUser() != null) mainFragment?.refresh()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Stored before the super call; onResume reads it on the next resume.
        this.hidden = hidden
        super.onHiddenChanged(hidden)
    }

    /**
     * Start Facebook Login
     */
    private fun startFacebookLogin() {
        try {
            // With no Facebook app id the method does nothing. This matches setupClickListeners,
            // which then never creates callbackManager.
            if (Constants.FACEBOOK_SDK_APPID.isNotEmpty()) {
                // Login is offered only when the full Facebook app or Facebook Lite is installed.
                // Otherwise a translated toast says it is not available.
                if (SessionUtils.isAppInstalled(requireContext(), "com.facebook.katana") ||
                    SessionUtils.isAppInstalled(
                        requireContext(),
                        "com.facebook.lite"
                    )
                ) {
                    try {
                        // Starts the Facebook login from this fragment, so the result returns
                        // through onActivityResult, which hands it to callbackManager.
                        LoginManager.getInstance()
                            .logInWithReadPermissions(
                                this,
                                listOf("email", "public_profile")
                            )
                        // The callback is registered right after the login starts; the result only
                        // comes back later through onActivityResult and callbackManager. Each tap
                        // registers a callback again on the shared LoginManager.
                        LoginManager.getInstance()
                            .registerCallback(callbackManager,
                                object : FacebookCallback<LoginResult> {
                                    override fun onSuccess(loginResult: LoginResult) {
                                        val accessToken = loginResult.accessToken
                                        // The profile request carries the flow on into
                                        // loginWithSocialProfile.
                                        fetchFacebookProfile(accessToken)
                                    }

                                    override fun onCancel() {
                                    }

                                    override fun onError(exception: FacebookException) {
                                    }
                                })
                    } catch (e: Exception) {
                        MyApplicationKt.logException(e, true)
                        e.printStackTrace()
                    }
                } else {
                    // The message comes from TranslationUtils with the bundled resource string as
                    // its second argument. All user-facing text in this class follows this
                    // pattern.
                    SessionUtils.showToast(
                        context,
                        TranslationUtils.getText(
                            TranslationKeys.facebookNotAvailable(),
                            resources.getString(R.string.str_fb_not_available)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Launch Google Login
     */
    private fun launchGoogleLogin() {
        try {
            // Offline taps do nothing here; the click listener has already shown the no-internet
            // dialog before calling in.
            if (MyApplicationKt.isNetworkAvailable()) {
                // The client exists only when setupGoogleSignIn found Google login enabled with a
                // client id. That is also the only case that makes llGoogleRipple visible.
                val signInIntent = googleSignInClient!!.signInIntent
                // Request code 101 is what onActivityResult matches to recognise the Google
                // sign-in result.
                startActivityForResult(signInIntent, 101)
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**   SetUp button action  */
    private fun setupLoginButtonAction() {
        try {
            // Stored rather than bound directly, so setupLoginButton can hand it to the loading
            // button. On a failed check, validateInput has already shown the reason as a toast,
            // and the button then shows its failure state.
            loadingButtonAction = {
                when (validateInput()) {
                    true -> performLogin()
                    false -> {
                        btn_login!!.showFailure()
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**    Shows the register and guest sections and sets up the guest checkout button    */
    private fun setupRegisterSection() {
        try {

            // An activity extra named source overrides the value from newInstance. Every later
            // branch and the success routing read the field.
            if (requireActivity().intent.hasExtra("source")) {
                source = requireActivity().intent?.extras!!.getString("source").toString()
            }

            // Keep the keyboard hidden when coming from the cart
            when (source.equals("cart", ignoreCase = true) && AppConfig.guestCheckoutEnabled) {
                true -> {
                    // Keeps the keyboard hidden on entry in the cart case.
                    requireActivity().window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    )
                    llRegister.visibility = View.VISIBLE
                    viewRegisterGuest.visibility = View.VISIBLE
                    llGuest.visibility = View.VISIBLE
                }
                else -> {
                    llRegister.visibility = View.VISIBLE
                    viewRegisterGuest.visibility = View.GONE
                    llGuest.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }

        // The listener is attached even when the guest row is hidden.
        buttonGuest.setOnClickListener {
            try {
                val order = AppConfig.getCurrentOrder()
                when {
                    // order is there so just load webview
                    order?.shopifyWebCheckoutURL.isNullOrEmpty().not() -> {
                        Navigator.openCheckout(order, context, false)
                    }

                    // no orders go for guest checkout
                    else -> {
                        Navigator.openRegister(
                            context, false,
                            true, source
                        )
                        requireActivity().finish()
                    }

                }
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }
        }
    }

    /**    Shows the spinner for a moment, then the login button's title again    */
    private fun resetLoginButton() {
        try {
            // Shows the spinner, then after 1000 ms swaps the close icon for a transparent
            // drawable (API 21 and up only) and stops loading. This returns the button to its
            // title state.
            btn_login!!.startLoading()
            // Handler() binds to the calling thread's looper. The callers reach this from
            // main-looper posts, so the delayed block runs on the main thread.
            Handler().postDelayed({
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    btn_login!!.closeIcon = ContextCompat.getDrawable(
                        requireContext(),
                        R.color.transparent
                    )
                }
                btn_login!!.stopLoading()
            }, 1000)
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Logs in with the entered email and password.
     * After 10 failed attempts further login tries are refused.
     * */

    private fun performLogin() {
        try {
            // The keyboard is hidden first, whichever branch follows.
            KeyboardUtils.hideKeyboard(requireActivity())
            when (MyApplicationKt.isNetworkAvailable()) {
                true -> {
                    try {
                        // The Shopify platform uses the credential login with its attempt counter.
                        // Any other platform posts to the email login API, which does not touch
                        // loginAttempts.
                        when (Constants.STORE_PLATFORM) {
                            "Shopify" -> {
                                val email = tiEtEmail.text.toString()
                                val password = tiEtPassword.text.toString()
                                loginWithCredentials(email, password, false)
                            }
                            else -> loginWithEmailApi()

                        }
                    } catch (e: Exception) {
                        MyApplicationKt.logException(e, true)
                        e.printStackTrace()
                    }
                }
                // The no-internet dialog reruns this whole method as its retry, so the network
                // check happens again.
                false -> ActivityNavigator
                    .showNoInternetDialog(requireActivity()) { performLogin() }

            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Shopify Login
     * */
    private fun loginWithCredentials(email: String, password: String, isSocial: Boolean) {
        try {
            // Starts the button animation even when the attempt limit below refuses the request;
            // that branch resets the button.
            btn_login!!.startLoadingAnimation()
            when {
                // Worked example: loginAttempts starts at 1 and grows only on errors, so tries 1
                // to 10 are sent. After the tenth failure it is 11, and every later call lands in
                // the else branch for the life of this fragment instance.
                loginAttempts <= 10 -> {
                    // On success the counter resets to 1 before the shared success handler runs.
                    // On error, handleLoginError is called before the increment. Because it posts
                    // its work to the main looper, its loginAttempts check sees the new value when
                    // this callback itself runs on the main thread.
                    viewModel.login(
                        email, password,
                        onSuccess = {
                            loginAttempts = 1
                            onLoginSuccessHandler(it)
                            // if social - report it here
                            if (isSocial) {
                                // Only social logins emit the social_login event, after
                                // onLoginSuccessHandler has already started routing. A tracking
                                // failure is logged and does not affect the login.
                                try {
                                    EventTracker.track("social_login")
                                } catch (e: Exception) {
                                    MyApplicationKt.logException(e, true)
                                    e.printStackTrace()
                                }
                            }
                        },
                        onError = {
                            handleLoginError(it)
                            loginAttempts++
                        }
                    )
                }
                // exceeded the failure count
                else -> {
                    // Posted to the main looper so the button reset and the toast touch views from
                    // the UI thread.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            resetLoginButton()
                            SessionUtils.showToast(
                                requireActivity(),
                                TranslationUtils.getText(
                                    TranslationKeys.loginLimitExceeded(),
                                    resources.getString(R.string.login_limit_exceeded_msg)
                                )
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * FB / Google Login
     * */
    private fun loginWithSocialProfile(
        email: String,
        firstName: String,
        lastName: String
    ) {
        // The blocking progress dialog is shown before the request; each branch below dismisses
        // it.
        showProgressDialog()
        try {
            // On success, the data field of the JSON body is used as the password for
            // loginWithCredentials with isSocial true. The social path therefore shares the
            // credential login, its attempt limit and its success routing. Without data, the
            // response message is shown in an alert.
            viewModel.socialLogin(SocialLoginRequest(firstName, lastName, email),
                onSuccess = {
                    //Login Success
                    val response = JSONObject(it.string())
                    if (response.has("data")) {
                        //change password to Robin API Password
                        loginWithCredentials(email, response.getString("data"), true)
                        // Dismissed once loginWithCredentials returns; from then on, the login
                        // button's animation shows the progress.
                        dismissProgressDialog()
                    } else {
                        dismissProgressDialog()
                        // optString yields an empty message when the response has no message key.
                        ActivityNavigator.showAlert(
                            requireActivity(),
                            response.optString("message"),
                            resources.getString(R.string.alert_positive_ok),
                            {}
                        )
                    }
                },
                onError = {
                    handleLoginError(it)
                    dismissProgressDialog()
                }
            )
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Robin Login
     * */
    private fun loginWithEmailApi() {
        try {
            // start the button animation
            btn_login!!.startLoadingAnimation()
            // The response body is parsed into the current user, which onLoginSuccessHandler then
            // receives. The assertion depends on initCurrentUserForLogin having set that user.
            viewModel.loginEmail(
                LoginRequest(
                    Email = tiEtEmail.text!!.toString(),
                    Password = tiEtPassword.text!!.toString(),
                    AppId = Constants.APP_ID
                ),
                onSuccess = {
                    UserManager.initCurrentUserForLogin(JSONObject(it.string()))
                    onLoginSuccessHandler(UserManager.getCurrentUser()!!)
                },
                onError = {
                    handleLoginError(it)
                }
            )
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**  Instantiate user details after login success   */
    private fun onLoginSuccessHandler(user: UserManager) {
        try {
            // The saved email feeds prefillSavedEmail next time. The stored password keys are
            // removed, so none stays on the device.
            PreferenceStore.put("CustomerEmailPrefs", user.email)
            PreferenceStore.remove("CustomerPassword")

            PreferenceStore.put("USER EMAIL", user.email)
            PreferenceStore.remove("USER PASSWORD")
            PreferenceStore.put("USER ID", user.id)
            // The checkout id and URL are blanked, so later reads see no checkout from before this
            // login.
            PreferenceStore.put("CHECKOUT_ID", "")
            PreferenceStore.put("CHECKOUT_URL", "")

            //If user login is made with google account.
            if (googleSignedIn) PreferenceStore.put("GOOGLE SOCIAL LOGIN", true)

            viewModel.resetSession()

            // Goes through runOnUiThread, so the loader is hidden on the UI thread whatever thread
            // this handler runs on.
            requireActivity().runOnUiThread {
                DialogHelper.hideLoader(requireActivity())
            }

            // load rewarding information
            if (UserManager.getCurrentUser() != null) {
                // Rewards load only for a signed-in user, and only when either reward integration
                // flag is on.
                if (AppConfig.rewardifyFlagEnabled || AppConfig.flitsEnabled) {
                    viewModel.loadRewards()
                }
            }

            AnalyticsUtils.initSession(requireActivity())
            // Crash reports from here on carry the user id.
            CrashReporter.setUserId(user.id)

            // Routing by source: live_video opens the live video screen, cart continues checkout,
            // the bottom-bar account tab refreshes the host in place, and anything else returns to
            // HomeActivity.
            when (source) {

                "live_video" -> {
                    startActivity(Intent(requireActivity(), AudienceLiveVideoActivity::class.java))
                    requireActivity().finish()
                    ActivityNavigator.animateForward(requireActivity())
                }

                "cart" -> {
                    // With skipShippingAddress the summary opens directly; otherwise the address
                    // step depends on what the user already has saved.
                    val skipShippingAddress = AppConfig.getCurrentOrder().skipShippingAddress
                    if (skipShippingAddress) {
                        requireActivity().runOnUiThread {
                            // Each navigation shows the success state first and waits 1000 ms,
                            // letting the success animation play before the next screen starts and
                            // this activity finishes.
                            btn_login!!.showSuccess()
                            Handler().postDelayed({
                                val intent = Intent(requireActivity(), OrderSummaryActivity::class.java)
                                intent.putExtra("source", source)
                                startActivity(intent)
                                ActivityNavigator.animateForward(requireActivity())
                                requireActivity().finish()
                            }, 1000)
                        }
                    } else {
                        when {
                            // Checks run in this order: a default address is copied into the order
                            // and the summary opens; otherwise saved addresses open the address
                            // list; otherwise a new address form opens with userDetail set to New
                            // User.
                            UserManager.getCurrentUser()!!.defaultAddress != null -> {
                                requireActivity().runOnUiThread {
                                    btn_login!!.showSuccess()
                                    Handler().postDelayed({
                                        // The copy happens inside the delayed block, so the order
                                        // is updated just before the summary starts.
                                        AppConfig.getCurrentOrder()
                                            .shippingAddress = UserManager.getCurrentUser()!!
                                            .defaultAddress
                                        val intent = Intent(
                                            requireActivity(),
                                            OrderSummaryActivity::class.java
                                        )
                                        intent.putExtra("source", source)
                                        startActivity(intent)
                                        ActivityNavigator.animateForward(requireActivity())
                                        requireActivity().finish()
                                    }, 1000)
                                }
                            }

                            user.addressList.size > 0 -> {
                                requireActivity().runOnUiThread {
                                    btn_login!!.showSuccess()
                                    Handler().postDelayed({
                                        val intent = Intent(
                                            requireActivity(),
                                            MyAddressActivity::class.java
                                        )
                                        intent.putExtra("source", source)
                                        startActivity(intent)
                                        ActivityNavigator.animateForward(requireActivity())
                                        requireActivity().finish()
                                    }, 1000)
                                }
                            }
                            else -> {
                                requireActivity().runOnUiThread {
                                    btn_login!!.showSuccess()
                                    Handler().postDelayed({
                                        val intent = Intent(
                                            requireActivity(),
                                            NewAddressActivity::class.java
                                        )
                                        intent.putExtra("userDetail", "New User")
                                        intent.putExtra("source", source)
                                        startActivity(intent)
                                        ActivityNavigator.animateForward(requireActivity())
                                        requireActivity().finish()
                                    }, 1000)
                                }
                            }
                        }
                    }
                }
                else -> {
                    // For the account tab the host fragment refreshes in place and no activity
                    // starts; mainFragment must be set for this source.
                    if (source.equals(Constants.BOTTOM_BAR_MY_ACCOUNT, ignoreCase = true)) {
                        mainFragment!!.refresh()
                    } else {
                        requireActivity().runOnUiThread {
                            btn_login!!.showSuccess()
                            Handler().postDelayed({
                                val intent = Intent(requireActivity(), HomeActivity::class.java)
                                // Here the transition animation is requested before startActivity,
                                // unlike in the other branches.
                                ActivityNavigator.animateForward(requireActivity())
                                startActivity(intent)
                                requireActivity().finish()
                            }, 1000)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**    This function loads the app logo    */
    private fun loadStoreLogo() {
        try {
            // With no logo URL, the image from the layout stays.
            if (Constants.APP_LOGO_URL.isNotEmpty()) {
                ActivityNavigator.loadImage(
                    imgStoreLogo, Constants.APP_LOGO_URL,
                    requireContext()
                )
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**     Shows Social buttons accordingly on the login screen    */
    private fun setupSocialButtons() {
        // If everything is enabled then show the view
        try {
            // Cases: with both enabled, the divider label shows and both buttons keep their layout
            // visibility. Only Facebook hides Google and the separator. Only Google hides Facebook
            // and the separator. Neither hides both buttons but leaves llOrLoginWith untouched.
            when {
                AppConfig.fbLoginEnabled && AppConfig.googleLoginEnabled -> {
                    llOrLoginWith.visibility = View.VISIBLE
                    llFb.background = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.bg_fb_button
                    )
                }
                else -> {
                    // The Facebook background is set in every branch, even when that button ends
                    // up hidden.
                    llFb.background = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.bg_fb_button
                    )

                    when {
                        AppConfig.fbLoginEnabled && !AppConfig.googleLoginEnabled -> {
                            llOrLoginWith.visibility = View.VISIBLE
                            llGoogle.visibility = View.GONE
                            viewFbGoogle.visibility = View.GONE
                            llFb.visibility = View.VISIBLE
                        }
                        else -> {
                            // Reached when Facebook is off, whether or not Google is on; the next
                            // when handles the Google-only case.
                            llFb.visibility = View.GONE
                        }
                    }

                    when {
                        !AppConfig.fbLoginEnabled && AppConfig.googleLoginEnabled -> {
                            llOrLoginWith.visibility = View.VISIBLE
                            llGoogle.visibility = View.VISIBLE
                            viewFbGoogle.visibility = View.GONE
                            llFb.visibility = View.GONE
                        }
                        else -> {
                            // Hides Google in the Facebook-only case and when both are off.
                            llGoogle.visibility = View.GONE
                        }
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun applyThemeColors() {
        try {
            setupRegisterText()
            // Color.parseColor throws on an empty or malformed value. The catch then skips every
            // remaining step of this method, including the register and guest borders.
            buttonGuest.setTextColor(Color.parseColor(Constants.ACCENT_COLOR))
            tiLEmail.setBoxStrokeColor(Color.parseColor(Constants.ACCENT_COLOR))
            tiLPassword.setBoxStrokeColor(Color.parseColor(Constants.ACCENT_COLOR))
            tiLEmail.hint = TranslationUtils.getText(
                LoginMessages.emailHint(),
                resources.getString(R.string.email_hint)
            )
            tiLPassword.hint = TranslationUtils.getText(
                LoginMessages.passwordHint(),
                resources.getString(R.string.password_hint)
            )
            tiLEmail.setHintTextColor(ColorStateList.valueOf(Color.parseColor(Constants.ACCENT_COLOR)))
            tiLPassword.setHintTextColor(ColorStateList.valueOf(Color.parseColor(Constants.ACCENT_COLOR)))
            tvOrLoginWith.text = TranslationUtils.getText(
                TranslationKeys.loginWithFacebookLabel(),
                resources.getString(R.string.label_login_with_fb)
            )

            buttonGuest.text = TranslationUtils.getText(
                LoginMessages.checkoutAsGuest(),
                resources.getString(R.string.checkout_as_guest_txt)
            )

            // A configured primary text color replaces the accent on the guest text and on both
            // hints.
            if (Constants.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                buttonGuest.setTextColor(
                    Color.parseColor(Constants.PRIMARY_BUTTON_TEXT_COLOR)
                )
                tiLEmail.setHintTextColor(
                    ColorStateList.valueOf(
                        Color.parseColor(
                            Constants.PRIMARY_BUTTON_TEXT_COLOR
                        )
                    )
                )
                tiLPassword.setHintTextColor(
                    ColorStateList.valueOf(
                        Color.parseColor(
                            Constants.PRIMARY_BUTTON_TEXT_COLOR
                        )
                    )
                )
            }

            // One GradientDrawable with a 3 px stroke and a corner radius of 10 backs both rows,
            // so a change to its state affects both.
            val shape = GradientDrawable()
            shape.setStroke(3, Color.parseColor(Constants.BUY_BUTTON_COLOR))
            shape.cornerRadius = 10f
            llRegister.background = shape
            llGuest.background = shape

        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**     Shows the Google button and builds the sign-in client when Google login is configured */
    private fun setupGoogleSignIn() {
        try {
            // Both the flag and a non-empty client id are needed. Otherwise the Google button
            // keeps its layout visibility and no client exists.
            if (AppConfig.googleLoginEnabled) {
                if (AppConfig.google_client_id != null && AppConfig.google_client_id!!.isNotEmpty()) {
                    llGoogleRipple.visibility = View.VISIBLE
                    // Choose authentication providers
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(AppConfig.google_client_id)
                        .requestEmail()
                        .build()
                    // Build a GoogleSignInClient with the options specified by gso.
                    googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**    This  function fetches email address, first name and last name from Facebook profile by using fb graph API    */
    private fun fetchFacebookProfile(token: AccessToken) {
        try {
            //send request and call graph api
            val request = GraphRequest.newMeRequest(token) { jsonObject, _ ->
                try {
                    // getString throws JSONException when a name field is missing, which ends the
                    // flow in the catch. optString turns a missing email into an empty string,
                    // which is still passed on.
                    val firstName = jsonObject.getString("first_name")
                    val lastName = jsonObject.getString("last_name")
                    val email = jsonObject.optString("email")
                    loginWithSocialProfile(email, firstName, lastName)
                } catch (e: JSONException) {
                    MyApplicationKt.logException(e, true)
                    e.printStackTrace()
                }
            }
            // We set parameters to the GraphRequest using a Bundle.
            val parameters = Bundle()
            // The fields parameter limits the Graph response to these values; only the names and
            // the email are read.
            parameters.putString("fields", "id,first_name,last_name,email,picture.width(200)")
            request.parameters = parameters
            // Initiate the GraphRequest to retrieve the JSON representation of user email and name.
            request.executeAsync()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**    This function sets up click listeners for various views    */
    private fun setupClickListeners() {
        //register callback
        if (Constants.FACEBOOK_SDK_APPID.isNotEmpty()) {
            // Both the SDK initialisation and the callback manager depend on a configured Facebook
            // app id.
            FacebookSdk.fullyInitialize()
            callbackManager = CallbackManager.Factory.create()
        }

        try {
            buttonRegister.setOnClickListener {
                // With socialLogin true this screen stays beneath registration; with false the
                // activity is finished after registration opens.
                if (socialLogin) {
                    Navigator.openRegister(
                        context,
                        false,
                        false,
                        source
                    )
                } else {
                    Navigator.openRegister(
                        context,
                        true,
                        false,
                        source
                    )
                    requireActivity().finish()
                }
            }

            // Offline taps show the no-internet dialog, whose retry calls the same start method;
            // the Google button below works the same way.
            ll_fb_ripple.setOnClickListener {
                when (MyApplicationKt.isNetworkAvailable()) {
                    true -> startFacebookLogin()
                    false -> ActivityNavigator
                        .showNoInternetDialog(requireActivity()) { startFacebookLogin() }
                }
            }

            llGoogleRipple.setOnClickListener {
                when (MyApplicationKt.isNetworkAvailable()) {
                    true -> launchGoogleLogin()
                    false -> ActivityNavigator
                        .showNoInternetDialog(requireActivity()) { launchGoogleLogin() }
                }
            }


            //action on forget password
            tvForgetPassword.setOnClickListener {
                // The reset screen is told it came from LoginFragment, and this screen stays open
                // underneath it.
                val intent = Intent(context, ResetPasswordActivityKt::class.java)
                intent.putExtra("source", "LoginFragment")
                startActivity(intent)
            }

        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**     Handles login error   */
    private fun handleLoginError(error: Throwable) {
        try {
            // Posted to the main looper so the button reset and the toast run on the UI thread,
            // whatever thread delivered the error.
            Handler(Looper.getMainLooper()).post {
                try {
                    resetLoginButton()
                    when {
                        // A message containing the case-sensitive substrings login, attempt and
                        // limit is treated as a server-side limit. A null message throws here, and
                        // the inner catch falls back to the invalid-credentials toast.
                        error.message!!.contains("login")
                                && error.message!!.contains("attempt")
                                && error.message!!.contains("limit") -> {
                            SessionUtils.showToast(
                                requireActivity(),
                                TranslationUtils.getText(
                                    TranslationKeys.loginLimitExceeded(),
                                    resources.getString(R.string.login_limit_exceeded_msg)
                                )
                            )
                        }
                        // The local counter reaching 10 also shows the limit toast. Example: on
                        // the tenth failure the caller raises the counter to 11 after this call,
                        // so the posted check sees 11 when it runs afterwards on the main thread.
                        loginAttempts >= 10 -> {
                            SessionUtils.showToast(
                                requireActivity(),
                                TranslationUtils.getText(
                                    TranslationKeys.loginLimitExceeded(),
                                    resources.getString(R.string.login_limit_exceeded_msg)
                                )
                            )
                        }
                        else -> {
                            SessionUtils.showToast(
                                requireActivity(),
                                TranslationUtils.getText(
                                    TranslationKeys.invalidCredentials(),
                                    resources.getString(R.string.invalid_credentials_message)
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, true)
                    e.printStackTrace()
                    SessionUtils.showToast(
                        requireActivity(),
                        TranslationUtils.getText(
                            TranslationKeys.invalidCredentials(),
                            resources.getString(R.string.invalid_credentials_message)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Passes the result to the Facebook callback manager and handles the Google sign-in result
     * */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Mirrors setupClickListeners: callbackManager exists exactly when the app id is set,
            // and every result is offered to it first.
            if (Constants.FACEBOOK_SDK_APPID.isNotEmpty()) {
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
            // Matches the request code used in launchGoogleLogin.
            if (requestCode == 101) {
                try {
                    // getResult throws ApiException when the sign-in did not succeed; only that
                    // exception is caught and logged here.
                    val account =
                        GoogleSignIn.getSignedInAccountFromIntent(data)
                            .getResult(ApiException::class.java)
                    // The email is required: a missing one throws a NullPointerException, which
                    // goes to the outer catch and bypasses the super call. Missing names become
                    // empty strings.
                    val email = account!!.email!!
                    val firstName = account.givenName ?: ""
                    val lastName = account.familyName ?: ""
                    loginWithSocialProfile(email, firstName, lastName)
                    // Set after the social request has started; onLoginSuccessHandler reads it
                    // when storing the Google flag.
                    googleSignedIn = true
                } catch (e: ApiException) {
                    MyApplicationKt.logException(e, true)
                }
            }
            // Runs for every request code, after this fragment's own handling.
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun setupForgotPasswordText() {
        try {
            var fullText = TranslationUtils.getText(
                TranslationKeys.havingTroubleText(),
                resources.getString(R.string.having_trouble_text)
            )
            // Joins the two translated sentences with a space. The part after the first question
            // mark becomes the highlighted link text.
            fullText += " " + TranslationUtils.getText(
                TranslationKeys.resetPasswordText(),
                resources.getString(R.string.reset_password_text)
            )
            val ss = SpannableString(fullText)

            // Index just after the first question mark.
            var indexAfterQuestionMark = 0
            // Finds the first index holding an ASCII, Arabic or full-width question mark and
            // stores the position after it. Example: in Trouble? Reset the mark sits at 7, so the
            // spans cover 8 to the end, leading space included. With no question mark the index
            // stays 0 and the whole text is styled.
            for (i in 0 until fullText.length) {
                val q1 = fullText.indexOf("?", 0)
                val q2 = fullText.indexOf("؟", 0)
                val q3 = fullText.indexOf("？", 0)
                if (q1 == i || q2 == i || q3 == i) {
                    indexAfterQuestionMark = i + 1
                    break
                }
            }

            val accentColorSpan = ForegroundColorSpan(Color.parseColor(Constants.ACCENT_COLOR))
            val attributedColor = when {
                // A configured attributed color wins; otherwise the accent color is used.
                Constants.LOGIN_ATTRIBUTED_TEXT_COLOR.isNotEmpty() -> {
                    ForegroundColorSpan(Color.parseColor(Constants.LOGIN_ATTRIBUTED_TEXT_COLOR))
                }
                else -> accentColorSpan
            }

            // The highlighted tail is drawn 10 percent larger.
            ss.setSpan(RelativeSizeSpan(1.1f), indexAfterQuestionMark, fullText.length, 0)
            ss.setSpan(
                attributedColor,
                indexAfterQuestionMark,
                fullText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvForgetPassword.text = ss

            // Forgot password is shown only on the Shopify platform; the text is built either way.
            when (Constants.STORE_PLATFORM) {
                "Shopify" -> tvForgetPassword.visibility = View.VISIBLE
                else -> tvForgetPassword.visibility = View.GONE
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Sets the register button text, highlighting the register part after the hint
     * */
    private fun setupRegisterText() {
        try {
            // A non-empty result with an empty second argument selects the two-part label.
            // Otherwise the plain register text is shown in the accent color.
            if (TranslationUtils.getText(TranslationKeys.registerHintLabel(), "").isNotEmpty()) {
                val registerHint = TranslationUtils.getText(
                    TranslationKeys.registerHintLabel(),
                    resources.getString(R.string.login_page_label_register_hint)
                )
                // The leading space separates the appended word from the hint.
                val registerTxt = " " + TranslationUtils.getText(
                    TranslationKeys.registerText(),
                    resources.getString(R.string.register_text)
                )

                // The plain hint is set first, and the styled part is appended after it.
                buttonRegister.text = registerHint
                val ss = SpannableString(registerTxt)
                val accentColorSpan = ForegroundColorSpan(
                    Color.parseColor(
                        Constants.ACCENT_COLOR
                    )
                )
                val attributedColor = when {
                    Constants.LOGIN_ATTRIBUTED_TEXT_COLOR.isNotEmpty() -> {
                        ForegroundColorSpan(Color.parseColor(Constants.LOGIN_ATTRIBUTED_TEXT_COLOR))
                    }
                    else -> accentColorSpan
                }
                // The spans cover only the appended text, so just the register word is enlarged
                // and colored, while the hint stays unstyled.
                ss.setSpan(RelativeSizeSpan(1.1f), 0, registerTxt.length, 0)
                ss.setSpan(
                    attributedColor, 0, registerTxt.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                buttonRegister.append(ss)
            } else {
                buttonRegister.text = TranslationUtils.getText(
                    TranslationKeys.registerText(),
                    resources.getString(R.string.register_text)
                )
                buttonRegister.setTextColor(Color.parseColor(Constants.ACCENT_COLOR))
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Validate Email and Password
     * */
    private fun validateInput(): Boolean {
        // Checks run in order: empty email, empty password, then email format. They stop at the
        // first failure and show its toast. Only the email is trimmed, so a password of spaces
        // passes the empty check.
        try {
            val email = tiEtEmail.text.toString().trim()
            val password = tiEtPassword.text.toString()
            when {
                email.isEmpty() -> {
                    SessionUtils.showToast(
                        context,
                        TranslationUtils.getText(
                            LoginMessages.enterEmail(),
                            resources.getString(R.string.enter_your_email_message)
                        )
                    )
                    return false
                }
                password.isEmpty() -> {
                    SessionUtils.showToast(
                        context,
                        TranslationUtils.getText(
                            LoginMessages.enterPassword(),
                            resources.getString(R.string.enter_your_password_message)
                        )
                    )
                    return false
                }
                !SessionUtils.isValidEmail(email) -> {
                    SessionUtils.showToast(
                        context,
                        TranslationUtils.getText(
                            ValidationMessages.invalidEmail(),
                            resources.getString(R.string.invalid_email_message)
                        )
                    )
                    return false
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
        // Reached when every check passes, and also after an exception in the checks has been
        // logged.
        return true
    }

    /**
     * Progress bar Configuration on Login
     * */
    private fun setupLoginButton() {
        try {
            // Throws if setupLoginButtonAction has not stored the action; the catch then leaves
            // the button without a click handler.
            btn_login!!.setRobinLoadingButtonClick(loadingButtonAction!!)
            // Below API 21 only the click action is bound, and the styling is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Constants.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                    btn_login.apply {
                        // Both branches share the 800 ms animation, the icons, the translated
                        // title and the white icon color. They differ only in setting a title
                        // color versus a white background.
                        setAnimationDuration(800)
                        doneIcon = AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_done
                        )
                        closeIcon = AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_close
                        )
                        title = TranslationUtils.getText(
                            ValidationMessages.loginTitle(),
                            this@LoginFragmentKt.resources.getString(R.string.title_activity_login)
                        )
                        iconColor = Color.WHITE
                        titleColor = Constants.PRIMARY_BUTTON_TEXT_COLOR
                    }
                } else {
                    btn_login.apply {
                        setAnimationDuration(800)
                        doneIcon = AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_done
                        )
                        closeIcon = AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_close
                        )
                        title = TranslationUtils.getText(
                            ValidationMessages.loginTitle(),
                            this@LoginFragmentKt.resources.getString(R.string.title_activity_login)
                        )
                        iconColor = Color.WHITE
                        backGroundColorRes = R.color.white
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun dismissProgressDialog() {
        try {
            // Dismisses whatever dialog DialogHolder holds, which showProgressDialog stores there;
            // it does nothing when no dialog is held or showing.
            if (DialogHolder.dialog != null) {
                if (DialogHolder.dialog!!.isShowing) DialogHolder.dialog!!.dismiss()
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun showProgressDialog() {
        try {
            val inflater = requireActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            val view = inflater!!
                .inflate(R.layout.template_progress_popup, null, false)
            // Built with MyDialogTheme around the progress layout, which is inflated without a
            // parent.
            val builder = AlertDialog.Builder(
                requireContext(),
                R.style.MyDialogTheme
            )
            builder.setView(view)
            // Not cancelable, so only dismissProgressDialog closes it.
            builder.setCancelable(false)
            // Stored in the shared DialogHolder so dismissProgressDialog can reach it. A second
            // show replaces the reference, and the earlier dialog can then no longer be dismissed
            // through the holder.
            DialogHolder.dialog = builder.create()
            DialogHolder.dialog?.show()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }
}
