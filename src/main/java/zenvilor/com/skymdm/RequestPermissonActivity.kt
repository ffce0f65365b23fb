/*
 * Keeps the device pinned in lock task mode until the user turns on high-accuracy location, then
 * unpins and closes. init builds a one-row list and the location settings request. onResume quits
 * if Config.info.highAccuracuy is already true; otherwise it pins after 500 ms and registers a
 * phone-state receiver that quits when a call becomes active. checkHighAccuracySetting runs on a
 * worker thread, from the adapter or from onActivityResult, and blocks on a shared monitor until a
 * settings listener calls finishTask. The companion's static fields are shared by every instance,
 * and buildLocationSettingsRequest must fill them before any check runs.
 */
package zenvilor.com.skymdm

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient

import kotlin.concurrent.thread

import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.LocationService

class RequestPermissonActivity : AppCompatActivity() {
    private val activity = this
    /**
     * Created while the activity is constructed on the main thread, so lockTaskRun and the
     * receiver's delayed runnable run on the main looper.
     */
    val handler = Handler()
    lateinit var recyclerView: RecyclerView
    lateinit var dataSet : ArrayList<PermissionObject>

    /**
     * If the package is not yet permitted, it is added to the lock task packages through the
     * device admin component before pinning. Any exception from either call, such as startLockTask
     * when the task is not in the foreground, is caught and only logged.
     */
    private val lockTaskRun = Runnable {
        val dpm = getSystemService(AppCompatActivity.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        try {
            if (dpm.isLockTaskPermitted(this.packageName)) {
                this.startLockTask()
                Util.getlogger().debug(TAG, "startLockTask")
            }else{
                dpm.setLockTaskPackages(DeviceAdminReceiver.getComponentName(this), arrayOf(this.packageName))
                this.startLockTask()
                Util.getlogger().debug(TAG, "startLockTask setLockTaskPackages")
            }
        }catch (e :Exception){
            Util.getlogger().debug(TAG, "startLockTask - Invalid task, not in foreground")
        }
    }

    //gms api for high accuracy use
    private fun buildLocationSettingsRequest() {
        // Results go into companion fields because the static checkHighAccuracySetting reads them
        // with !!. Calling it before init has run throws.
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(getLocationRequest())
        mLocationSettingsRequest = builder.build()
        mSettingsClient = LocationServices.getSettingsClient(activity)
    }

    private fun getLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest()
        // 5 * 60 * 1000 = 300000 ms between updates, with updates allowed as often as every 1000
        // ms.
        locationRequest.interval = 5 * 60 * 1000.toLong()  //5 minutes
        locationRequest.fastestInterval = 1000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }

    private fun init(){
        setContentView(R.layout.activity_permission_list)

        recyclerView = findViewById<RecyclerView>(R.id.per_recyclerView)
        recyclerView.apply {
            // set a LinearLayoutManager to handle Android
            // RecyclerView behavior
            layoutManager = LinearLayoutManager(activity)

            // The list has exactly one row at index 0, and onResume writes to dataSet[0].
            dataSet= ArrayList()
            dataSet.add(PermissionObject(getString(R.string.permission_high_accuracy_title),getString(R.string.permission_high_accuracy_description),false))
            Util.getlogger().debug(TAG, "dataSet $dataSet")

            addItemDecoration(DividerItemDecoration(activity, RecyclerView.VERTICAL))

            // set the custom adapter to the RecyclerView
            adapter = RequestPermissonAdapter(activity, dataSet)
        }

        buildLocationSettingsRequest()
    }
    private fun quit() {
        // Lock task is stopped before finishAndRemoveTask so the device is unpinned, and the task
        // also leaves recents.
        this.stopLockTask()
        this.finishAndRemoveTask()
        Util.getlogger().debug(TAG, "stopLockTask")
    }
    /**
     * Receives the outcome of the resolution dialog started in checkHighAccuracySetting, matched
     * by REQUEST_CHECK_SETTINGS.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Util.getlogger().debug(TAG, "onActivityResult $resultCode")
        val context = MyApplication.getInstance()
        // Check for the integer request code originally supplied to startResolutionForResult().
        if (context != null && requestCode == context.REQUEST_CHECK_SETTINGS) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Util.getlogger().info(TAG, "User agreed to make required location settings changes.")
                    Config.info.highAccuracuy = true
                    LocationService.openGPS(true)
                }
                Activity.RESULT_CANCELED -> {
                    //user denied
                    Config.info.highAccuracuy = false
                    // A new thread is needed because checkHighAccuracySetting blocks in lock.wait.
                    // Re-checking after a refusal shows the dialog again, so the user cannot
                    // dismiss it for good.
                    thread {
                        checkHighAccuracySetting(activity)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Util.getlogger().debug(TAG, "onCreate")
        init()
    }
    override fun onDestroy() {
        super.onDestroy()
        // isCheck is true only between onResume and onDestroy, and the static isCheck() exposes it
        // to other code.
        isCheck=false
        Util.getlogger().debug(TAG, "onDestroy")
    }

    override fun onPause() {
        super.onPause()

        Util.getlogger().debug(TAG, "onPause")

        // The receiver is unregistered whenever the activity pauses, so phone state changes are
        // not seen while it is in the background.
        if (receiver!=null) {
            this.unregisterReceiver(receiver)
            receiver=null
        }
    }

    override fun onResume() {
        super.onResume()
        Util.getlogger().debug(TAG, "onResume")
        isCheck=true
        // Config.info must be set before this, or reading it throws.
        if (Config.info.highAccuracuy) {
            dataSet[0].enable=true
            recyclerView.adapter?.notifyDataSetChanged()
            Toast.makeText(this,getString(R.string.permission_high_accuracy_ok),Toast.LENGTH_SHORT).show()
            quit()
        }else{
            // Pinning waits 500 ms after resume.
            handler.postDelayed(lockTaskRun,500)
        }
        // The receiver field is static. If onPause did not clear it, the activity quits here
        // instead of registering a second receiver.
        if (receiver==null) {
            receiver= PerActivityReceiver()
            val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            this.registerReceiver(receiver, filter)
        }else{
            this.quit()
        }
    }

    /**
     * Back is consumed, so the user cannot leave the screen that way.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    inner class PerActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Util.getlogger().debug(TAG, "onReceive: " + intent.action)
            when (intent.action) {
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                    val state=intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                    Util.getlogger().debug(TAG, "EXTRA_STATE: $state")
                    // On ringing, the check waits 3000 ms and quits, which stops lock task, only
                    // if Util.isCallActive then reports an active call.
                    if (TelephonyManager.EXTRA_STATE_RINGING==state) {
                        val runnable = Runnable {
                            if (Util.isCallActive(context)) {
                                quit()
                            }
                        }
                        handler.postDelayed(runnable,3000)
                    } else if (TelephonyManager.EXTRA_STATE_IDLE == state) {

                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK == state) {

                    }
                }
            }
        }
    }

    /**
     * enable mirrors the row's checkbox, and the adapter sets it to true when the user taps the
     * row.
     */
    data class PermissionObject(val name:String,val description:String,var enable:Boolean)

    companion object {
        private val TAG = MyApplication.TAG + "RequestPermissonActivity-->{}"
        private var mSettingsClient: SettingsClient? = null
        private var mLocationSettingsRequest: LocationSettingsRequest? = null

        private var receiver : PerActivityReceiver? =null
        private val lock = Object()

        /**
         * Wakes every thread blocked in lock.wait inside checkHighAccuracySetting.
         */
        private fun finishTask(){
            synchronized(lock) {
                Util.getlogger().debug(TAG, "lock notifyAll")
                lock.notifyAll()
            }
        }

        private fun quit(activity: Activity) {
            activity.stopLockTask()
            activity.finishAndRemoveTask()
            Util.getlogger().debug(TAG, "stopLockTask and quit")
        }
        private var isCheck : Boolean = false
        fun isCheck() = isCheck
        // Check to see if the location settings are satisfied.
        fun checkHighAccuracySetting(activity: Activity): Unit {
            // Both listeners are tied to the activity and are delivered on the main thread, while
            // the caller goes on to wait at the end. The caller therefore must not be the main
            // thread, or the listeners that call finishTask could never run.
            mSettingsClient!!.checkLocationSettings(mLocationSettingsRequest!!)
                .addOnSuccessListener(activity) { // All location settings are satisfied. The client can initialize
                    // location requests here.
                    Config.info.highAccuracuy = true
                    Util.getlogger().info(TAG, "All location settings are satisfied.")
                    finishTask()
                    quit(activity)
                }
                .addOnFailureListener(activity) { e ->
                    when ((e as ApiException).statusCode) {
                        // Settings can be fixed by the user, so the system dialog is shown and its
                        // answer arrives in onActivityResult. The waiting thread is released
                        // whether or not the dialog could be started, and the activity stays open.
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            Config.info.highAccuracuy = false
                            Util.getlogger().info(TAG, "Need request high accuracy permission")
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                val rae = e as ResolvableApiException
                                val context = MyApplication.getInstance()
                                rae.startResolutionForResult(activity, context!!.REQUEST_CHECK_SETTINGS)
                            } catch (sie: IntentSender.SendIntentException) {
                                Util.getlogger().error(TAG, "Request permission fail result:$sie")
                            }
                            finishTask()
                        }
                        // No dialog can be shown, so the waiter is released and the activity
                        // unpins and closes with the flag left false.
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            Config.info.highAccuracuy = false
                            Util.getlogger().error(TAG, "disallow share Location can't not set high accuracy, no dialog pops up")
                            finishTask()
                            quit(activity)
                            }
                        else -> finishTask()
                    }
                }
            synchronized(lock) {
                Util.getlogger().debug(TAG, "lock wait")
                // Blocks the calling thread until finishTask runs notifyAll on the same monitor.
                lock.wait()
            }
        }
    }
}
