/*
 * Shows the profile screen for the selected app and handles its actions: open the splash screen,
 * open analytics, start a live broadcast, open push notifications, open the store link, and log
 * out. onCreate gets the profile view model, and onViewCreated calls setupProfile. setupProfile
 * fills the header from saved preferences, or fetches the app details when no app name is saved,
 * and attaches the click listeners. Most navigation actions check the network first and, when
 * offline, show a dialog whose retry calls the same method again. The live broadcast needs camera
 * and audio permissions; the launcher callback records both results and retries only when both are
 * granted.
 */
package com.qualaro.robin.kotlin.ui.clientprofile.fragment

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import app.core.model.AppConfig
import app.core.model.Constants
import app.core.model.UserManager
import com.google.android.material.textview.MaterialTextView
import com.hurgiofficial.R
import com.qualaro.integrations.agora.ui.activity.AgoraLiveBroadcastActivity
import com.qualaro.robin.database.DatabaseHelper
import com.qualaro.robin.database.LocalDatabase
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.data.network.model.AppModel
import com.qualaro.robin.kotlin.data.viewmodel.AppViewModel
import com.qualaro.robin.kotlin.data.viewmodel.ProfileViewModel
import com.qualaro.robin.kotlin.utils.ActivityNavigator
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import com.qualaro.robin.kotlin.ui.appanalytics.activity.AppAnalyticsActivityKt
import com.qualaro.robin.kotlin.ui.clientprofile.activity.PushNotificationActivity
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewActivityKt
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewSearchListActivity
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt
import com.qualaro.utils.SessionUtils
import io.intercom.android.sdk.Intercom

class ClientProfileFragmentKt : Fragment(), LifecycleObserver {

    /**
     * Created in setupProfile each time the view is built; logoutUser clears its tables and closes
     * it only when a user is logged in.
     */
    private var localStore: LocalDatabase? = null
    /**
     * Set in onCreate; logoutUser dereferences it with !!, which holds because clicks can only
     * happen after onCreate.
     */
    private var profileViewModel: ProfileViewModel? = null

    /**
     * Lazy, so requireContext is not called while the fragment is being constructed and is not yet
     * attached; the first use comes from setupProfile or a click handler.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireContext())).get(AppViewModel::class.java)
    }

    /**
     * The order matters: startLiveBroadcast checks index 0 and index 1 separately.
     */
    private val liveBroadcastPermissions = arrayOf(
        RECORD_AUDIO,
        CAMERA
    )

    private val permissionRequestCode = 22
    /**
     * Registered as a property initializer so the registration happens before the fragment starts,
     * as AndroidX requires. The callback receives a map from permission to granted. For example,
     * {CAMERA=true, RECORD_AUDIO=false} sets cameraGranted to true and audioGranted to false, then
     * shows the toast. Keys other than these two are ignored, and a flag whose permission is
     * missing from the map keeps its previous value.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->

        for (result in results) {

         // Skipping null keys keeps the !! below from throwing.
         if(result.key == null)
             continue

            when (result.key!!) {

                RECORD_AUDIO -> {
                    audioGranted = result.value
                }

                CAMERA -> {
                    cameraGranted = result.value
                }
            }
        }

        //After this point we have information about
        //permissions we need to proceed
        if (cameraGranted && audioGranted) {
            // startLiveBroadcast checks both permissions again with checkSelfPermission, so this
            // call now reaches the broadcast activity and also reloads the app config.
            startLiveBroadcast()
        } else {
            // Shown when either permission is denied; the user has to press the live button again
            // to retry.
            Toast.makeText(
                requireContext(),
                getString(R.string.str_live_video_permission),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Declared after the launcher but only read when its callback runs, which happens after
     * construction has finished.
     */
    private var cameraGranted = false
    private var audioGranted = false

    /**
     * Hides the support launcher before navigating; onResume shows it again when this fragment
     * comes back. When offline, the dialog's retry calls this method again.
     */
    private fun openAppAnalytics() {
        if (MyApplicationKt.isNetworkAvailable()) {
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE) // disable Intercom btn
            requireActivity().startActivity(Intent(requireActivity(), AppAnalyticsActivityKt::class.java))
            ActivityNavigator.animateForward(requireActivity())
        } else {
            ActivityNavigator.showNoInternetDialog(requireActivity()) { openAppAnalytics() }
        }
    }

    /**
     * Runs only when the host activity's intent carries an APP_ID extra; otherwise nothing is
     * loaded and the header keeps its layout text. On success, the first element of the returned
     * list is stored in cachedApp and shown, Constants.APP_ID is set, and the details are saved
     * through the view model. On failure, only the exact "NO INTERNET CONNECTION" message gets a
     * retry dialog; other errors are dropped.
     */
    private fun fetchAppDetails() {
        try {

            if (requireActivity().intent.hasExtra("APP_ID")) {
                val appId = requireActivity().intent.getStringExtra("APP_ID")!!

                viewModel.getAppDetails(appId, {

                    // checking and maintaining App model instance
                    cachedApp = it.value!![0]

                    // showing app details in the UI
                    ActivityNavigator.loadImage(requireView().findViewById(R.id.imgClientProfileStoreLogo), cachedApp!!.logo, requireActivity())
                    requireView().findViewById<MaterialTextView>(R.id.tvClientProfileAppName).text = cachedApp!!.name
                    requireView().findViewById<MaterialTextView>(R.id.tvClientProfileDesc).text = cachedApp!!.desc
                    requireView().findViewById<MaterialTextView>(R.id.tvClientProfileName).text = cachedApp!!.customer_name
                    requireView().findViewById<MaterialTextView>(R.id.tvClientProfileEmail).text = cachedApp!!.email
                    requireView().findViewById<MaterialTextView>(R.id.tvClientProfileWebsite).text = cachedApp!!.website
                    requireView().findViewById<MaterialTextView>(R.id.tvClientProfileAppId).text = appId

                    // Set here so later calls such as loadAppConfig use the id that was just
                    // loaded.
                    Constants.APP_ID = appId
                    viewModel.saveAppDetails(cachedApp!!)

                }) {
                    when (it.message) {
                        "NO INTERNET CONNECTION" -> {
                            ActivityNavigator.showNoInternetDialog(requireActivity()) { fetchAppDetails() }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches exceptions raised while the request is being started, such as
            // requireActivity failing when the fragment is detached.
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Uses whatever Constants.APP_ID holds at call time; both callbacks are empty, so the result
     * is not handled here.
     */
    private fun loadAppConfig() {

        try {
            viewModel.getAppConfig(Constants.APP_ID, { }, { })
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Returns false only when the check reports the permission as not granted; if the check itself
     * throws, the exception is logged and true is returned.
     */
    private fun hasPermission(permission: String, requestCode: Int): Boolean {

        try {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
        return true
    }

    /**
     * Steps run in order: clear the profile data, log out of the support SDK, clear AppConfig,
     * reset the preferences, clear the local tables, start the next screen and finish the
     * activity. An exception at any step stops the remaining steps and is only logged.
     */
    private fun logoutUser(isDevMode: Boolean) {

        try {
            profileViewModel!!.clearUserData()

            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
            Intercom.client().logout()
            AppConfig.clearInstance()
            // Most keys are overwritten with empty or false values rather than removed, so later
            // reads such as get("APP ID", "") return the same default either way.
            PreferenceStore.put("selected_language", "")
            PreferenceStore.put("APP ID", "")
            PreferenceStore.remove("APP_ID")
            PreferenceStore.put("CustomerEmailPrefs", "")
            PreferenceStore.put("CustomerPassword", "")

            PreferenceStore.put("USER EMAIL", "")
            PreferenceStore.put("USER ID", "")
            PreferenceStore.put("USER PASSWORD", "")

            PreferenceStore.put("dontshowagain", false)

            PreferenceStore.put("HIDE PUSH NOTIFICATION TAB", false)
            PreferenceStore.put("ALWAYS AUTHENTICATE ADMIN LOGIN", false)

            // maintaining app version
            PreferenceStore.put("APP VERSION", "8")

            PreferenceStore.put("CHECKOUT_ID", "")

            // localStore is non-null here because setupProfile created it before any click
            // listener existed.
            if (UserManager.getCurrentUser() != null) {
                DatabaseHelper.clearTables(localStore)

                UserManager.logoutUser()
                localStore!!.close()
            }

            // isDevMode comes from the logout click: developer mode goes to the search list, and
            // otherwise the preview screen opens.
            if (isDevMode) {
                val searchListIntent = Intent(requireActivity(), PreviewSearchListActivity::class.java)
                startActivity(searchListIntent)
            } else {
                val previewIntent = Intent(requireActivity(), PreviewActivityKt::class.java)
                startActivity(previewIntent)
            }


            ActivityNavigator.animateBackward(requireActivity())
            // Finishing the host activity removes the profile from the back stack, so Back from
            // the next screen does not return here.
            requireActivity().finish()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * When offline, shows the retry dialog. When online, it reloads the config, then on API 23 and
     * above checks both permissions. If either is missing, it requests both through the launcher,
     * whose callback calls this method again. Below API 23 it opens the broadcast activity
     * directly.
     */
    private fun startLiveBroadcast() {

        try {
            if (MyApplicationKt.isNetworkAvailable()) {

                // Reloading App Configurations
                loadAppConfig()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (hasPermission(liveBroadcastPermissions[0], permissionRequestCode) && hasPermission(liveBroadcastPermissions[1], permissionRequestCode)) {

                        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE) // disable Intercom btn

                        requireActivity().startActivity(Intent(requireActivity(), AgoraLiveBroadcastActivity::class.java))
                        ActivityNavigator.animateForward(requireActivity())
                    } else {
                        requestLivePermissions()
                    }
                } else {
                    Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE) // disable Intercom btn

                    requireActivity().startActivity(Intent(requireActivity(), AgoraLiveBroadcastActivity::class.java))
                    ActivityNavigator.animateForward(requireActivity())
                }

            } else {
                ActivityNavigator.showNoInternetDialog(requireActivity()) { startLiveBroadcast() }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun openSplashWithAppId() {

        if (MyApplicationKt.isNetworkAvailable()) {
            try {
                // Uses the app id saved in preferences rather than the host intent's extra, and
                // passes it on together with preview=false.
                Constants.APP_ID = PreferenceStore.get("APP ID", "").toString()
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE) // disable Intercom btn

                startActivity(Intent(requireContext(), SplashActivityKt::class.java).putExtra("preview", false).putExtra("APP_ID", Constants.APP_ID))
                ActivityNavigator.animateForward(requireActivity())
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }

        } else {
            ActivityNavigator.showNoInternetDialog(requireActivity()) { openSplashWithAppId() }
        }
    }

    private fun openPushNotifications() {

        // The cast works because the default is a Boolean; in developer mode this only shows a
        // toast and does not navigate.
        val isDeveloperModeSaved = PreferenceStore.get("IS DEVELOPER MODE ENABLED", false) as Boolean
        if (isDeveloperModeSaved) {
            Toast.makeText(requireContext(), getString(R.string.str_push_notification_disabled), Toast.LENGTH_LONG).show()
        } else {
            if (MyApplicationKt.isNetworkAvailable()) {
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE) // disable Intercom btn
                requireActivity().startActivity(Intent(requireActivity(), PushNotificationActivity::class.java))
                ActivityNavigator.animateForward(requireActivity())
            } else {
                ActivityNavigator.showNoInternetDialog(requireActivity()) { openPushNotifications() }
            }
        }
    }

    private fun requestLivePermissions() {
        // The order here does not matter, because the callback matches results by key.
        permissionLauncher.launch(arrayOf(CAMERA, RECORD_AUDIO))
    }

    /**
     * Must run after the view exists because every lookup uses requireView; onViewCreated is where
     * it is called.
     */
    private fun setupProfile() {
        localStore = LocalDatabase(requireContext())

        // No cast here: comparing with == true and == false means a stored value that is not a
        // Boolean matches neither branch.
        val isDeveloperModeSaved = PreferenceStore.get("IS DEVELOPER MODE ENABLED", false)

        if (isDeveloperModeSaved == true) {
            val sneakPeekAndLiveVersionIds = PreferenceStore.get(resources.getString(R.string.sneak_peek_and_live_versions), "") as String
            if (sneakPeekAndLiveVersionIds.isNotEmpty()) {
                requireView().findViewById<MaterialTextView>(R.id.tvClientProfileLiveAndSneakPeekId).visibility = View.VISIBLE
                requireView().findViewById<MaterialTextView>(R.id.tvClientProfileLiveAndSneakPeekId).text = sneakPeekAndLiveVersionIds
            }
        } else if (isDeveloperModeSaved == false) {
            val hidePushNotificationTab = PreferenceStore.get("HIDE PUSH NOTIFICATION TAB", false)

            if (hidePushNotificationTab == true) {
                requireView().findViewById<LinearLayoutCompat>(R.id.llClientProfilePushNotification).visibility = View.GONE
            }
        }

        // The link is read straight from SharedPreferences. If parsing fails or no activity can
        // handle the intent, the exception is caught and the same invalid-link toast is shown.
        requireView().findViewById<AppCompatImageView>(R.id.imgPlayStore).setOnClickListener {
            try {
                if (PreferenceStore.getPreferences().getString("PLAY STORE LINK", "").toString().isNotEmpty()) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceStore.getPreferences().getString("PLAY STORE LINK", "").toString())))
                } else {
                    SessionUtils.showToast(requireContext(), getString(R.string.invalid_play_store_link))
                }

            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
                SessionUtils.showToast(requireContext(), getString(R.string.invalid_play_store_link))
            }
        }

        // Developer mode logs out without asking; otherwise "yes" calls logoutUser(false) and "no"
        // does nothing.
        requireView().findViewById<AppCompatImageView>(R.id.imgClientProfileLogout).setOnClickListener {
            val isDeveloperModeSaved = PreferenceStore.get("IS DEVELOPER MODE ENABLED", false) as Boolean

            if (isDeveloperModeSaved) {
                logoutUser(true)
            } else {

                ActivityNavigator.showConfirmDialog(requireActivity(),
                        resources.getString(R.string.logout_warning_message),
                        resources.getString(R.string.alert_positive_yes),
                        resources.getString(R.string.alert_negtive_no), { logoutUser(false) }, {})
            }
        }

        requireView().findViewById<MaterialTextView>(R.id.tvClientProfileOpenSplash).setOnClickListener {
            openSplashWithAppId()
        }

        requireView().findViewById<MaterialTextView>(R.id.tvClientProfileAppAnalytics).setOnClickListener {
            openAppAnalytics()
        }

        requireView().findViewById<MaterialTextView>(R.id.tvClientProfileOpenLiveBroadcast).setOnClickListener {
            startLiveBroadcast()
        }

        requireView().findViewById<MaterialTextView>(R.id.tvClientProfileSubmitPushNotification).setOnClickListener {
            openPushNotifications()
        }


        // A saved app name is taken to mean the details are cached, so the header is filled from
        // preferences. Without it, fetchAppDetails loads them from the intent's APP_ID.
        if ((PreferenceStore.get("APP NAME", "")).toString().isNotEmpty()) {
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileAppName).text = PreferenceStore.get("APP NAME", "").toString()
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileAppId).text = PreferenceStore.get("APP ID", "").toString()
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileDesc).text = PreferenceStore.get("DESC", "").toString()
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileName).text = PreferenceStore.get("CUSTOMER NAME", "").toString()
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileEmail).text = PreferenceStore.get("EMAIL", "").toString()
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileWebsite).text = PreferenceStore.get("WEBSITE", "").toString()

            ActivityNavigator.loadImage(requireView().findViewById(R.id.imgClientProfileStoreLogo), PreferenceStore.get("LOGO", "").toString(), requireActivity())
            Constants.APP_ID = PreferenceStore.get("APP ID", "").toString()
        } else {
            fetchAppDetails()
        }



        val isDevModeSaved = PreferenceStore.get("IS DEVELOPER MODE ENABLED", false) as Boolean

        // Outside developer mode, the client profile is synced with the saved APCP_ID and EMAIL,
        // and the store icon and app id are hidden. In developer mode the push row is dimmed to
        // 0.3 but stays clickable, and openPushNotifications then shows its disabled toast.
        if (!isDevModeSaved) {
            viewModel.syncClientProfile(PreferenceStore.get("APCP_ID", "").toString(), PreferenceStore.get("EMAIL", "").toString())
            requireView().findViewById<ImageView>(R.id.imgPlayStore).visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileAppId).visibility = View.GONE
        } else {
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE) // disable Intercom btn

            requireView().findViewById<LinearLayoutCompat>(R.id.llClientProfilePushNotification).alpha = 0.3F
            requireView().findViewById<ImageView>(R.id.imgPlayStore).visibility = View.VISIBLE
        }

        // Checks the saved DESC preference, not the text now shown in the view.
        if (PreferenceStore.get("DESC", "").toString().isEmpty()) {
            requireView().findViewById<MaterialTextView>(R.id.tvClientProfileDesc).visibility = View.GONE
        }
    }

    /**
     * These accessors expose the permission flags; the launcher callback overwrites whichever
     * flags appear in its results.
     */
    fun setCameraGranted(cameraGranted: Boolean) {
        this.cameraGranted = cameraGranted
    }

    fun setAudioGranted(audioGranted: Boolean) {
        this.audioGranted = audioGranted
    }

    fun isCameraGranted(): Boolean {
        return cameraGranted
    }

    fun isAudioGranted(): Boolean {
        return audioGranted
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same ProfileViewModel instance is returned across
        // configuration changes.
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        // Registers the fragment as an observer of its own lifecycle.
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_client_profile_fragment_kt, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, showing the support launcher again after the navigation methods
        // hid it.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here rather than in onCreateView because setupProfile needs requireView to return
        // the inflated view.
        setupProfile()
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances of this fragment and outlives a
         * single fragment; fetchAppDetails writes it on a successful load.
         */
        var cachedApp: AppModel? = null
    }

}
