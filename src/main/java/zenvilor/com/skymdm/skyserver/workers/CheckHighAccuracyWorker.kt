package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.content.Intent
import android.content.IntentSender

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.RequestPermissonActivity
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config

/**
 * One-shot check of whether the device's location settings satisfy a high-accuracy request. The
 * answer goes into Config.info.highAccuracuy, and RequestPermissonActivity is launched when the
 * user can resolve it.
 */
class CheckHighAccuracyWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    private var mSettingsClient: SettingsClient? = null

    private lateinit var mLocationSettingsRequest: LocationSettingsRequest
    private var context: Context
    private val intent: Intent

    private val lock = Object()
    // Set by finishTask, so a listener that ran before the wait is not missed.
    private var finished = false

    /**
     * Must run before checkLocationSettings, because mLocationSettingsRequest is lateinit and
     * mSettingsClient starts as null.
     */
    private fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        mLocationSettingsRequest = builder.build()
        mSettingsClient = LocationServices.getSettingsClient(context)
    }

    override fun doWork(): Result {
        buildLocationSettingsRequest()
        // Both listeners are registered without an executor, so they run on the main thread while
        // doWork blocks its own background thread below.
        mSettingsClient!!.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(mSuccessListener)
                .addOnFailureListener(mFailureListener)
        // Block until one of the listeners calls finishTask()
        synchronized(lock) {
            Util.getlogger().debug(TAG, "lock wait")
            // There is no timeout. This returns only after a listener calls finishTask.
            while (!finished) lock.wait()
        }
        // The result is always success. The actual outcome is carried by
        // Config.info.highAccuracuy, not by the work result.
        return Result.success()
    }

    private val mSuccessListener = OnSuccessListener<LocationSettingsResponse> { response: LocationSettingsResponse? ->
        Config.info.highAccuracuy = true
        Util.getlogger().info(TAG, "All location settings are satisfied.")
        finishTask("mSuccessListener")
    }
    private val mFailureListener = OnFailureListener { e: Exception ->
        val statusCode = (e as ApiException).statusCode
        when (statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                Config.info.highAccuracuy = false
                try {
                    val rae = e as ResolvableApiException
                    Util.getlogger().debug(TAG, "rae.statusCode = $rae")
                } catch (sie: IntentSender.SendIntentException) {
                    Util.getlogger().error(TAG, "Request permission fail result:$sie")
                }
                // The worker is released before the activity starts, so the work finishes without
                // waiting for the user's choice.
                finishTask("mFailureListener")
                // The isCheck flag keeps a second RequestPermissonActivity from being stacked on
                // one already shown.
                if (RequestPermissonActivity.isCheck()) {
                    Util.getlogger().debug(TAG, "already start RequestPermissonActivity")
                } else {
                    // NEW_TASK is required because context is the application context, not an
                    // Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
            // No dialog can fix this case, so highAccuracuy keeps whatever value it had before.
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                Util.getlogger().error(TAG, "disallow share Location can't not set high accuracy, no dialog pops up")
                finishTask("mFailureListener")
            }
            else -> finishTask("mFailureListener")
        }
    }

    /**
     * str is used only in the log line.
     */
    private fun finishTask(str: String?) {
        synchronized(lock) {
            Util.getlogger().debug(TAG, "$str lock notifyAll")
            finished = true
            lock.notifyAll()
        }
    }

    /**
     * Sets up the location request with high accuracy priority.
     */
    private val locationRequest: LocationRequest
        private get() {
            // A new request is built on every read. The interval of 300000 ms is 5 minutes, and
            // the fastest interval of 1000 ms is 1 second.
            val request = LocationRequest()

            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            // Note: apps running on "O" devices (regardless of targetSdkVersion) may receive updates
            // less frequently than this interval when the app is no longer in the foreground.
            request.interval = 300000L

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            request.fastestInterval = 1000L
            request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            return request
        }

    companion object {
        private val TAG = MyApplication.TAG + "CheckHighAccuracyWorker-->{}"
        /**
         * Network must be connected. KEEP means a call made while a check is already pending or
         * running is dropped.
         */
        fun enque() {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val request = OneTimeWorkRequest.Builder(CheckHighAccuracyWorker::class.java)
                    .setConstraints(constraints)
                    .build()
            WorkManager.getInstance()
                    .beginUniqueWork(
                            "CheckHighAccuracyWorker", ExistingWorkPolicy.KEEP,
                            request)
                    .enqueue()
        }
    }

    init {
        // The application context is used instead of ctx, so the activity launch needs NEW_TASK.
        context = MyApplication.applicationContext()
        intent = Intent(context, RequestPermissonActivity::class.java)
    }
}
