/*
 * Drives the device enrollment sign-in screen: it collects a company id and a user id, passes them
 * to LoginViewModel, and reacts both to the view model's LiveData and to EventBus events about
 * provisioning, network, lock task and work profile progress. Sign-in starts in beginEnroll, which
 * resets the stored policy fields in Config.info and calls the view model. The result comes back
 * through skyLoginResult, where success leads to leaving lock task mode and to onLockTaskExiting
 * starting the main activity. enableSignIn decides whether the inputs and the button are usable,
 * and it runs again after form changes, failures and resumes. EventBus stays registered from
 * onStart to onDestroy, the install-progress receiver from onResume to onPause, and binding exists
 * only between onCreateView and onDestroyView.
 */
package zenvilor.com.skymdm.ui.login

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.chibatching.kotpref.livedata.asLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.activityManager
import org.jetbrains.anko.devicePolicyManager
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wifiManager
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.EBNetworkChanged
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.SetupManagementActivity
import zenvilor.com.skymdm.SkySignInActivity
import zenvilor.com.skymdm.common.ProvisioningStateUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.databinding.FragmentLoginBinding
import zenvilor.com.skymdm.provision.PostProvisioningTask
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.EBDeviceLogUploaded
import zenvilor.com.skymdm.skyserver.workers.EBNetWorkConnected
import zenvilor.com.skymdm.skyserver.workers.NetworkCheckWorker
import zenvilor.com.skymdm.skyserver.workers.UploadFcmTokenWorker

class LoginFragment : Fragment() {

    companion object {
        internal val TAG = MyApplication.TAG + "LoginFragment-->{}"
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
        /**
         * The global DEVICE_PROVISIONED setting is watched on API 30 and above, so the main
         * activity can start once setup marks the device as provisioned.
         */
        val observedKey = Settings.Global.DEVICE_PROVISIONED

        /**
         * One shared observer lives in the companion object, so it outlives any single fragment
         * instance. beginEnroll unregisters it before registering it again, which keeps it
         * registered at most once.
         */
        private var settingObserver = object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                // The setting is read again here rather than trusting the change notification,
                // because a notification can fire for other values.
                val settingValue = Settings.Global.getString(MyApplication.applicationContext().getContentResolver(), observedKey);
                Util.getlogger().debug(TAG, "settingObserver onChange: $settingValue");
                if (settingValue != null && settingValue == "1") {
                    // The observer unregisters itself on the first "1" value, so the main activity
                    // is scheduled once per registration.
                    MyApplication.applicationContext().getContentResolver().unregisterContentObserver(this)

                    // The main activity starts 3000 ms later on the main looper, whatever thread
                    // the observer's Handler runs on.
                    Handler(Looper.getMainLooper()).postDelayed({ DeviceAdminReceiver.startMainActivity(MyApplication.applicationContext()) }, 3000)
                }
            }

            override fun deliverSelfNotifications(): Boolean {
                return true
            }
        }

    }

    class EBEnrollFullCompletedV2()

    class EBWorkProfileMessage(val message: String)
    class EBWorkProfileFailed(val message: String)

    class EBLockTaskEntering()
    class EBLockTaskExiting()
    private var _binding: FragmentLoginBinding? = null

    /**
     * This getter throws outside the view lifecycle, because onDestroyView sets _binding back to
     * null.
     */
    private val binding get() = _binding!!

    /**
     * Starts a sign-in attempt. It runs from the button, from the keyboard Done action, and once
     * from onResume when autoConnect is set.
     */
    private fun beginEnroll() {
        // Below API 30 no provisioning observer is set up, and enrollment goes on without it.
        if (Build.VERSION.SDK_INT >= 30) {
            MyApplication.applicationContext().getContentResolver().unregisterContentObserver(settingObserver);
            val uri = Settings.Global.getUriFor(observedKey)
            val settingValue = Settings.Global.getString(MyApplication.applicationContext().getContentResolver(), observedKey);
            Util.getlogger().debug(TAG, "beginEnroll settingValue: $settingValue");
            // The observer is only needed while the device is still unprovisioned. If the value is
            // already "1" or missing, nothing is registered.
            if (settingValue != null && settingValue == "0") {
                MyApplication.applicationContext().getContentResolver()
                    .registerContentObserver(uri, false, settingObserver)
            }
        }

        // The policy fields are reset as one bulk edit. On an exception the edit is cancelled and
        // the exception rethrown, so a partial reset is never committed.
        Config.info.beginBulkEdit()
        try {
            Config.info.policyId = 0
            // Setting the version to -2 together with an empty group name makes
            // updatePolicyInfoView clear the policy text until new values arrive.
            Config.info.policyVersion = -2
            Config.info.policyName = ""
            Config.info.groupName = ""
        } catch (ex: Exception) {
            Config.info.cancelBulkEdit();
            throw ex;
        }
        // The blocking commit writes the reset before the view model starts enrolling, so that
        // code reads the cleared values.
        Config.info.blockingCommitBulkEdit()

        // The progress bar is shown before the forced disable. Later calls to enableSignIn without
        // a forced state also treat a visible progress bar as a reason to keep the button off.
        binding.loginProgress.visibility = View.VISIBLE
        enableSignIn(false)
        val companyIdEditText = binding.companyId
        val userIdEditText = binding.userId
        // The field texts are read when the coroutine runs on the main thread, not when it is
        // launched.
        lifecycleScope.launch(Dispatchers.Main) {
            loginViewModel.__beginEnroll(companyIdEditText.text.toString(), userIdEditText.text.toString())
        }
    }


    lateinit var loginViewModel: LoginViewModel
    var networkNotConnectedDlg: MaterialDialog? = null

    /**
     * Puts each install status message into the progress text. It receives messages only between
     * onResume and onPause.
     */
    private val appInstallReceiver: MyAppInstallReceiver = MyAppInstallReceiver { statusMessage ->
        requireView().findViewById<TextView>(
            R.id.progressTextView
        ).text = statusMessage

    }
    /**
     * The networkInfoTextView is looked up on first use and then reused.
     */
    private val networkInfoView by lazy {
        binding.networkInfoTextView
    }

    /**
     * After a Wi-Fi loss during sign-in, this waits 60 s with 10 s ticks that only log, then shows
     * a dialog saying Wi-Fi is not connected. networkChanged cancels it as soon as Wi-Fi connects.
     */
    private val networkNotConnectedCountDownTimer = object : CountDownTimer(60000, 10000) {
        private val localTag = "networkNotConnectedCountDownTimer: "

        override fun onFinish() {
            Util.getlogger().debug(TAG, "$localTag time up")
            networkNotConnectedDlg = MaterialDialog(requireContext())
                .message(R.string.sign_in_error_wifi_not_connected)
                .positiveButton(android.R.string.ok) { _ -> }
                .cancelOnTouchOutside(false)
            // The dialog is stored so networkChanged can dismiss it on reconnect and can skip
            // restarting the timer while it is showing.
            networkNotConnectedDlg!!.show()
        }

        override fun onTick(millisUntilFinished: Long) {
            Util.getlogger().debug(TAG, "$localTag time onTick")
        }
    }

    /**
     * This stays true until the first connected Wi-Fi report. Until then, a disconnected state is
     * shown as a neutral "Wi-Fi:" instead of red.
     */
    private var isFirstCheck = true

    /**
     * With a forced state, both fields and the button are set to that value. Without one, the
     * state comes from form validity, device-owner status and the progress bar.
     */
    private fun enableSignIn(forceState: Boolean? = null) {
        val signInButton = binding.signInButton
        var _forceState = forceState
        // A successful sign-in overrides any argument, so the inputs stay disabled after
        // enrollment even when called with true or with no argument.
        if (loginViewModel.skyLoginResult.value?.success == true) {
            _forceState = false
            Util.getlogger()
                .debug(TAG, "enableSignIn disable login button as we are enrolled successfully...")
        }
        if (_forceState != null) {
            Util.getlogger().debug(
                TAG,
                "enableSignIn forceState: $_forceState loginResult:${loginViewModel.skyLoginResult.value?.success}"
            )
            binding.companyId.isEnabled = _forceState
            binding.userId.isEnabled = _forceState
            signInButton.isEnabled = _forceState
            return;
        }

        val loginProgress = binding.loginProgress
        val deviceOwner = Util.isDeviceOwner(requireContext().applicationContext)

        val progressShown = (loginProgress.visibility == View.VISIBLE);

        val isDataValid = loginViewModel.loginFormState.value?.isDataValid == true
        // Example: a valid form on a device-owner device with the progress bar hidden gives true.
        // The same with the progress bar visible gives false.
        val enabled = isDataValid && deviceOwner && !progressShown;
        Util.getlogger().debug(
            TAG,
            "enableSignIn forceState: $forceState, enabled:${enabled}, isDataValid:$isDataValid"
        )

        signInButton.isEnabled = enabled

        // When the form is invalid, the fields stay editable so the user can correct them, and
        // only the button is disabled.
        if (isDataValid) {
            binding.companyId.isEnabled = enabled
            binding.userId.isEnabled = enabled
        } else {
            binding.companyId.isEnabled = true
            binding.userId.isEnabled = true
        }

    }

    /**
     * Runs after the view is created and after the app becomes device owner.
     */
    private fun initUiState() {
        val applicationContext = requireContext().applicationContext

        // Adds this app's own package to the lock task allow-list, so the isLockTaskPermitted
        // check in lockTaskModeStart can pass.
        applicationContext.devicePolicyManager.setLockTaskPackages(
            DeviceAdminReceiver.getComponentName(applicationContext),
            arrayOf(applicationContext.packageName)
        )
        enableSignIn()
        lockTaskModeStart()
    }

    /**
     * Enters lock task mode only when the device is provisioned, the app is device owner and the
     * package is allowed. Otherwise it returns quietly.
     */
    private fun lockTaskModeStart() {
        Util.getlogger().debug(TAG, "startLockTaskMode: " + "begin")

        val context = MyApplication.applicationContext()

        val devicePolicyManager = context.devicePolicyManager
        if (!ProvisioningStateUtil.isDeviceProvisioned(context)) {
            Util.getlogger().debug(TAG, "startLockTaskMode: " + "device not provisioned yet.")
            return
        }

        if (!Util.isDeviceOwner(context)) {
            Util.getlogger().debug(TAG, "startLockTaskMode: " + "not Do quit.")
            return
        }
        if (!devicePolicyManager.isLockTaskPermitted(context.getPackageName())) {
            Util.getlogger().debug(TAG, "startLockTaskMode: " + "is not LockTaskPermitted ... quit")
            return
        }
        val activityManager = context.activityManager

        // Before API 23 only the boolean isInLockTaskMode exists. From API 23 on, the state
        // constant is compared with LOCK_TASK_MODE_NONE. Either way, startLockTask is not called
        // again while already locked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!activityManager.isInLockTaskMode) {
                requireActivity().startLockTask()
            }
        } else {
            if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                requireActivity().startLockTask()
            }
        }
        Util.getlogger().debug(TAG, "startLockTaskMode ... end")

    }

    /**
     * Leaves lock task mode after a 2000 ms delay on the IO dispatcher, then calls stopLockTask on
     * the main thread. Because the coroutine runs in lifecycleScope, it is cancelled if the
     * fragment is destroyed first.
     */
    private fun lockTaskModeStop() {
        Util.getlogger().debug(TAG, "lockTaskModeStop 1")
        lifecycleScope.launch(Dispatchers.IO) {
            Util.getlogger().debug(TAG, "lockTaskModeStop 2")
            Util.getlogger().debug(TAG, "lockTaskModeStop 2.1")
            kotlinx.coroutines.delay(2000)
            Util.getlogger().debug(TAG, "lockTaskModeStop 2.2")
            withContext(Dispatchers.Main) {
                Util.getlogger().debug(TAG, "lockTaskModeStop 3.1")
                requireActivity().stopLockTask()
                Util.getlogger().debug(TAG, "lockTaskModeStop 3.2")
            }
        }
    }

    /**
     * Shows the active policy line, or clears it until both a group name and a non-negative
     * version exist.
     */
    private fun updatePolicyInfoView() {
        val groupName = Config.info.groupName
        val policyVersion = Config.info.policyVersion
        val policyInfo =
            java.lang.String.format(
                "Apply policy: %s (v.%d) for %s",
                Config.info.policyName,
                policyVersion,
                groupName
            )
        Util.getlogger().debug(TAG, "updatePolicyInfoView: " + policyInfo)
        // Example: policyName "Base", version 3 and group "Sales" display "Apply policy: Base
        // (v.3) for Sales". After beginEnroll sets the version to -2, the text is empty.
        if (groupName.length > 0 && policyVersion >= 0) {
            binding.policyInfoTextView.text = policyInfo
        } else {
            binding.policyInfoTextView.text = ""
        }
    }

    /**
     * Runs once the app reports device-owner status. Permissions are granted first, then
     * initUiState runs again, because enableSignIn and lockTaskModeStart both depend on device
     * ownership.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun becomeDeviceOwner(ebBecomeDeviceOwner: SkySignInActivity.EBBecomeDeviceOwner) {
        Util.getlogger().debug(TAG, "becomeDeviceOwner")

        val postProvisioningTask = PostProvisioningTask(context)
        postProvisioningTask.autoGrantPermissions()
        initUiState()
    }


    /**
     * Shows the outcome of the diagnostic log upload that the signVersionView gesture starts
     * through loginViewModel.uploadLog().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deviceLogUploaded(ebDeviceLogUploaded: EBDeviceLogUploaded) {
        if (ebDeviceLogUploaded.isSuccess) {
            Util.getlogger().debug(TAG, "deviceLogUploaded OK")
            val toast = Toast.makeText(
                activity,
                R.string.sign_in_diagnose_upload_ok,
                Toast.LENGTH_SHORT
            )
            toast.show()
        } else {
            Toast.makeText(activity, ebDeviceLogUploaded.errorMessage, Toast.LENGTH_SHORT)
                .show()
            Util.getlogger().debug(TAG, "deviceLogUploaded failed: " + ebDeviceLogUploaded.errorMessage)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun enrollFullCompleted(ebEnrollFullCompletedV2: EBEnrollFullCompletedV2) {
        Util.getlogger().debug(TAG, "EBEnrollFullCompletedV2 ... request start main activity")
        // Lock task is stopped before finish so the main activity can come to the front.
        requireActivity().stopLockTask()
        requireActivity().finish()
        DeviceAdminReceiver.startMainActivity(MyApplication.applicationContext())
        // full enroll done, switch the log config to socket
        Config.info.logConfig = Config.info.LOG_SOCKET
    }

    /**
     * Updates the Wi-Fi line and handles the not-connected timer and dialog. It also runs from
     * onResume and onNetWorkConnected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun networkChanged(ebNetworkChanged: EBNetworkChanged) {
        val wifiInfo = MyApplication.applicationContext().wifiManager.connectionInfo
        if (wifiInfo == null) {
            Util.getlogger().debug(TAG, "networkChanged: wifiInfo is null isFirstCheck: ${isFirstCheck}")
        } else {
            Util.getlogger().debug(
                TAG,
                "networkChanged: wifiInfo" + " networkId : " + wifiInfo.networkId + ", ssid:" + wifiInfo.ssid + ", isFirstCheck: ${isFirstCheck}"
            )
        }
        // A networkId of -1 means the device is not associated with a configured network, so it is
        // treated the same as a missing connection info.
        if (wifiInfo != null && wifiInfo.networkId != -1) {
            //wifi connected
            isFirstCheck = false;
            networkNotConnectedCountDownTimer.cancel()
            networkInfoView.text = "Wi-Fi: ${wifiInfo.ssid}"
            networkInfoView.textColor = Color.BLACK
            Util.getlogger().debug(TAG, "networkChanged: " + "connected")
            if (networkNotConnectedDlg != null) {
                if (networkNotConnectedDlg!!.isShowing) {
                    networkNotConnectedDlg!!.dismiss()
                }
            }
        } else {
            if (isFirstCheck) {
                networkInfoView.text = "Wi-Fi:"
                networkInfoView.textColor = Color.BLACK
            } else {
                networkInfoView.text = "Wi-Fi: Not Connected"
                networkInfoView.textColor = Color.RED
            }
            //wifi not connected
            Util.getlogger().debug(TAG, "networkChanged: " + "not connected")
            // A network check is queued on every not-connected report.
            NetworkCheckWorker.enqueue()
            if (networkNotConnectedDlg != null) {
                if (networkNotConnectedDlg!!.isShowing) {
                    //dialog showing
                    Util.getlogger().debug(TAG, "networkChanged: " + "dialog displaying")

                    // While the dialog is showing, the timer is not started again.
                    return
                }
            }
            // The countdown runs only while a sign-in is in a state other than STOP or BEGIN. A
            // null state also starts it.
            if (loginViewModel.signInProgress.value != SignInState.STOP &&
                loginViewModel.signInProgress.value != SignInState.BEGIN
            ) {
                networkNotConnectedCountDownTimer.start()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLockTaskEntering(ebLockTaskEntering: EBLockTaskEntering) {
        Util.getlogger().debug(TAG, "onLockTaskEntering: " + ", login success: " + loginViewModel.skyLoginResult.value?.success)

        // The view model keeps this flag so the skyLoginResult observer can choose between
        // stopping lock task and finishing directly.
        loginViewModel.inLockTaskMode = true;

    }

    /**
     * Finishes enrollment only after a successful sign-in. It is reached either from an
     * EBLockTaskExiting event after lockTaskModeStop, or called directly by the skyLoginResult
     * observer when the fragment was never in lock task mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLockTaskExiting(ebLockTaskExiting: EBLockTaskExiting) {
        Util.getlogger().debug(TAG, "onLockTaskExiting: " + ", login success: " + loginViewModel.skyLoginResult.value?.success)

        loginViewModel.inLockTaskMode = false;
        if (loginViewModel.skyLoginResult.value?.success == true) {
            Util.getlogger().debug(TAG, "onLockTaskExiting 1.1")
            DeviceAdminReceiver.startMainActivity(MyApplication.applicationContext())
            Config.info.logConfig = Config.info.LOG_SOCKET
            Util.getlogger().debug(TAG, "onLockTaskExiting 1.2")
            requireActivity().finish()
            Util.getlogger().debug(TAG, "onLockTaskExiting 1.3")
            // The sign-in launcher icon is hidden after the activity is finished, so the sign-in
            // screen cannot be opened again from the launcher.
            PostProvisioningTask.hideSignInLauncherIcon(true)
            Util.getlogger().debug(TAG, "onLockTaskExiting 1.4")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetWorkConnected(ebNetWorkConnected: EBNetWorkConnected) {
        Util.getlogger().debug(TAG, "onNetWorkConnected")
        networkChanged(EBNetworkChanged())
    }

    /**
     * Request code 3 matches the SetupManagementActivity launch in the signInProgressFinished
     * observer. A result other than RESULT_OK is only logged, and work profile failures arrive
     * separately through workProfileFailed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Util.getlogger().debug(
            TAG,
            "onActivityResult: requestCode: ${requestCode}, resultCode: ${resultCode}, data:${data?.action} ${Util.getCurrentUserInfo()}"
        )
        when (requestCode) {
            3 -> {
                if (resultCode != Activity.RESULT_OK) {
                    Util.getlogger().debug(
                        TAG,
                        "onActivityResult: requestCode: ${requestCode}, resultCode: ${resultCode}, data:${data?.action} ${Util.getCurrentUserInfo()}, failed +++++++++"
                    )

                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * EventBus is unregistered here rather than in onStop, so the subscribers keep receiving
     * events while the fragment is stopped but not destroyed.
     */
    override fun onDestroy() {
        Util.getlogger().debug(TAG, "onDestroy")
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        networkNotConnectedCountDownTimer.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Util.getlogger().debug(TAG, "onDestroyView")
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        Util.getlogger().debug(TAG, "onPause")
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(appInstallReceiver)
    }

    /**
     * Each resume refreshes the Wi-Fi line, re-registers the install receiver that onPause
     * removed, and tries to enter lock task mode again.
     */
    override fun onResume() {
        super.onResume()
        Util.getlogger().debug(TAG, "onResume")
        networkChanged(EBNetworkChanged())
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            appInstallReceiver,
            IntentFilter("zenvilor.com.skymdm.INSTALL_PROGRESS")
        )
        lockTaskModeStart()
        if (Config.info.autoConnect) {
            MyApplication.logger().debug(TAG, "sign in via auto connect")
            // autoConnect is cleared before beginEnroll, so an automatic sign-in happens once and
            // not on every resume.
            Config.info.autoConnect = false
            beginEnroll()
        } else {
            enableSignIn()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Util.getlogger().debug(TAG, "onViewCreated")
        val fcmToken = Config.info.fcmToken
        // If no FCM token is stored yet, a fetch is requested.
        if (fcmToken == null || fcmToken.length == 0) {
            UploadFcmTokenWorker.getFcmToken(false)

        }

        // The view model is scoped to this fragment and survives view recreation, so its LiveData
        // holds sign-in state across rotation.
        loginViewModel = ViewModelProvider(
            this,
            LoginViewModelFactory()
        ).get(LoginViewModel::class.java)



        val companyId = binding.companyId
        val userId = binding.userId
        val signInButton = binding.signInButton
        val loadingProgressBar = binding.loginProgress

        binding.VersionTextView.text = "1.5.3-public"

        // Kotpref exposes the preference as LiveData, so a change to either the group name or the
        // policy version rewrites the policy line.
        Config.info.asLiveData(Config.info::groupName).observe(this, Observer {
            updatePolicyInfoView()
        })
        Config.info.asLiveData(Config.info::policyVersion).observe(this, Observer {
            updatePolicyInfoView()
        })

        // This view belongs to the activity layout, not to the fragment binding.
        val lockTaskQuitView = requireActivity().findViewById<TextView>(R.id.lockTaskQuite)

        // Seven quick taps open a confirmation before lock task mode is stopped by hand.
        lockTaskQuitView.setOnClickListener(object : ConsecutiveClickedListener() {
            override fun onConsecutiveClicks(v: View?) {
                val dlg = MaterialDialog(requireContext())
                    .message(R.string.lock_task_quit)
                    .positiveButton(android.R.string.ok) { _ ->
                        Util.getlogger().debug(TAG, "user stopLockTask")
                        requireActivity().stopLockTask()
                    }
                    .negativeButton(android.R.string.cancel) { _ -> }
                    .cancelOnTouchOutside(false)
                dlg.show()

            }
        })

        val versionTextView = binding.VersionTextView
        versionTextView.setOnClickListener(object : ConsecutiveClickedListener() {
            override fun onConsecutiveClicks(v: View?) { //reset phone
                val dlg = MaterialDialog(requireContext())
                    .title(R.string.reset_phone)
                    .message(R.string.reset_phone_confirmation)
                    .positiveButton(android.R.string.ok) { _ ->
                        val devicePolicyManager =
                            MyApplication.applicationContext().devicePolicyManager
                        // A flags value of 0 asks the device policy manager for a factory reset
                        // with no extra wipe options.
                        devicePolicyManager.wipeData(0);
                    }
                    .negativeButton(android.R.string.cancel) { _ -> }
                    .cancelOnTouchOutside(false)
                dlg.show()
            }
        })

        val signVersionView = binding.signVersionView
        signVersionView.setOnClickListener(object : ConsecutiveClickedListener() {
            override fun onConsecutiveClicks(v: View?) { //upload the device log for diagnosis
                val dlg = MaterialDialog(requireContext())
                    .title(R.string.sign_in_diagnose_title)
                    .message(R.string.sign_in_diagnose_message)
                    .positiveButton(android.R.string.ok) { dialog ->
                        loginViewModel.uploadLog()
                    }
                    .negativeButton(android.R.string.cancel) { dialog -> }
                    .cancelOnTouchOutside(false)
                dlg.show()
            }
        })
        loginViewModel.loginFormState.observe(viewLifecycleOwner,
            Observer { loginFormState ->
                Util.getlogger().debug(
                    TAG,
                    "loginFormState: isDataValid: ${loginFormState.isDataValid}"
                )
                // Only the company id field gets an error message, and an existing error is not
                // cleared when the error becomes null.
                loginFormState.companyIdError?.let {
                    companyId.error = getString(it)
                }

                enableSignIn()
            })

        loginViewModel.signInProgress.observe(viewLifecycleOwner, Observer { signInState ->
            if (signInState != null) {
                // States with a resId of 0 or less leave the previous progress text in place.
                if (signInState.resId > 0) {
                    requireView().findViewById<TextView>(
                        R.id.progressTextView
                    ).text = getString(signInState.resId)
                }
            }
        })

        loginViewModel.signInProgressFinished.observe(viewLifecycleOwner,
            Observer { signInState ->
                if (signInState != null) {
                    // These three states open DummyActivity.
                    if (signInState == SignInState.BEGIN ||
                        signInState == SignInState.BEGIN_DUAL_MODE ||
                        signInState == SignInState.REMOVE_PROVISION_WIFI
                    ) {
                        Util.getlogger().debug(TAG, "start DummyActivity")
                        startActivity(Intent(MyApplication.applicationContext(), DummyActivity::class.java))
                    }

                    // An mdmType of 1 together with DO_COMPLETE launches work profile setup with
                    // request code 3. The outcome comes back through onActivityResult and the work
                    // profile events.
                    if (signInState == SignInState.DO_COMPLETE && Config.info.mdmType == 1) {
                        //we are in dual mdm mode now
                        Util.getlogger().debug(TAG, "dual mode, trigger to create work profile")
                        val intent = Intent(requireContext(), SetupManagementActivity::class.java)
                        startActivityForResult(intent, 3)
                    }
                }
            })

        loginViewModel.skyLoginResult.observe(viewLifecycleOwner,
            Observer { loginResult ->
                if (loginResult.success == null) {
                    return@Observer
                }

                loadingProgressBar.visibility = View.INVISIBLE

                if (loginResult.success == true) {
                    Util.getlogger()
                        .debug(
                            TAG,
                            "skyLoginResult Signed In OK inLockTaskMode: ${loginViewModel.inLockTaskMode} ==========="
                        )
                    // Inside lock task mode, leaving is delayed, and the EBLockTaskExiting handler
                    // then finishes enrollment. Outside it, the same handler is called directly.
                    if (loginViewModel.inLockTaskMode) {
                        lockTaskModeStop()
                    } else {
                        onLockTaskExiting(EBLockTaskExiting())
                    }
                } else { //failed
                    // A string resource error takes priority, then errorMsg followed by errorCode,
                    // then errorMsg alone. Example: errorMsg "Denied" with errorCode 7 gives
                    // "Denied 7", and a missing errorMsg with code 7 gives " 7".
                    val msgStr = if (loginResult.error != null) {
                        getString(loginResult.error!!)
                    } else {
                        if (loginResult.errorCode != null) {
                            "${loginResult.errorMsg ?: ""} ${loginResult.errorCode}"
                        } else {
                            loginResult.errorMsg ?: ""
                        }

                    }
                    val dlg = MaterialDialog(requireContext())
                        .title(R.string.sign_in_error_title)
                        .message(text = msgStr)
                        .positiveButton(android.R.string.ok) { dialog ->
                        }
                        .cancelOnTouchOutside(false)
                    dlg.show()
                    // The progress bar is now hidden, so recomputing the state re-enables sign-in
                    // for a valid form on a device-owner device.
                    enableSignIn()
                    Util.customNearByState(false);
                    Util.getlogger()
                        .debug(TAG, "skyLoginResult Signed In failed: ${loginResult}")
                }
            })

        // One watcher serves both fields and always re-validates both current values, whichever
        // field changed.
        val afterTextChangedListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                Util.getlogger().debug(TAG, "afterTextChanged: " + s)
                loginViewModel.loginDataChanged(
                    companyId.text.toString(),
                    userId.text.toString()
                )
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }
        companyId.addTextChangedListener(afterTextChangedListener)
        userId.addTextChangedListener(afterTextChangedListener)
        userId.setOnEditorActionListener { _, actionId, _ ->

            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    Util.getlogger().debug(TAG, "sign in via keyboard")
                    beginEnroll()
                }
            }
            // Returning false leaves the editor action unconsumed, so the keyboard's default Done
            // handling still runs after the enroll call.
            false
        }

        signInButton.setOnClickListener {
            Util.getlogger().debug(TAG, "sign in via button")
            beginEnroll()
        }
        // The saved ids are filled in after the watchers are attached, so the prefilled values are
        // validated at once and the button state is set up.
        companyId.setText(Config.info.companyId)
        userId.setText(Config.info.userId)

        binding.debug1Button.setOnClickListener {
            MyApplication.logger().debug(TAG, "debug1")
            var componentName = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
            // Sets the ADB_ENABLED global setting to "1" through the device-owner component.
            MyApplication.applicationContext().devicePolicyManager.setGlobalSetting(
                componentName,
                Settings.Global.ADB_ENABLED,
                "1"
            )
        }


        binding.debug2Button.setOnClickListener {

            MyApplication.logger().debug(TAG, "debug2")
        }
        // Runs last, after the observers and listeners are in place, so enableSignIn sees the view
        // model and the current form state.
        initUiState()

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun workProfileFailed(ebWorkProfileFailed: EBWorkProfileFailed) {
        Util.getlogger().debug(TAG, "workProfileFailed: "
                + ", " + ebWorkProfileFailed.message)
        // A work profile failure is passed to the view model as a failed sign-in, so it goes
        // through the same error dialog and re-enabling as other failures.
        loginViewModel.setLoginFailed(ebWorkProfileFailed.message)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun workProfileStarted(ebWorkProfileStarted: SkySignInActivity.EBWorkProfileStarted) {
        // we have been installed into work profile, continue
        Util.getlogger().debug(TAG, "workProfileStarted: " + Util.getCurrentUserInfo())
        // The work profile is marked ready before the progress state is set, so code that reacts
        // to WORK_COMPLETE can read the flag.
        Config.info.workProfileReady = true
        loginViewModel.setSignInProgressState(SignInState.WORK_COMPLETE)

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun workProfileStatusMessage(ebWorkProfileMessage: EBWorkProfileMessage) {
        Util.getlogger().debug(TAG, "workProfileStatusMessage: " + ebWorkProfileMessage.message)
        requireView().findViewById<TextView>(
            R.id.progressTextView
        ).text = ebWorkProfileMessage.message
    }


    /**
     * Fires onConsecutiveClicks when a view gets exactly seven taps, each less than 500 ms after
     * the previous one. Taps past the seventh do not fire it again until a pause resets the count.
     */
    abstract class ConsecutiveClickedListener : View.OnClickListener {
        private val threshold: Int = 7
        private val interval: Int = 500

        private var clickCount: Int = 0
        private var lastTimeMs: Long = 0

        abstract fun onConsecutiveClicks(v: View?)

        override fun onClick(v: View) {
            val timeMs = System.currentTimeMillis()
            // A pause of 500 ms or more clears the count, and the tap that ends the pause is not
            // counted. The next tap then counts as 1, however late it comes.
            if (lastTimeMs != 0L && (timeMs - lastTimeMs) >= interval) {
                lastTimeMs = 0
                clickCount = 0
            } else {
                lastTimeMs = timeMs
                // Example: taps at 0, 100, ..., 600 ms count up from 1 to 7, and the seventh fires
                // the callback. A tap at 1200 ms resets the count.
                if (++clickCount == threshold) {
                    onConsecutiveClicks(v)
                }
            }
        }

    }

}
