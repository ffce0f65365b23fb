/*
 * Worker that, as written, only logs that the SafetyNet request is deprecated and reports success.
 * Two attestation listeners keep the JWS result, or clear it on error. Either listener then
 * notifies the companion lock, so a thread waiting on that lock could resume.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.WorkerParameters

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import java.security.SecureRandom

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util

// check google safty net on the device
class CheckSafetyNetWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    private val appContext: Context

    private var jwsResult: String? = null
    private val checkResultList = ArrayList<String>()
    /**
     * Returns success without contacting the attestation service, so WorkManager finishes this
     * work and does not retry it.
     */
    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "sendSafetyNetRequest was deprecated ... quit")
        return Result.success()
    }

    /**
     * Stores the signed JWS string before notifying, so a waiter that wakes up can read it.
     */
    private val mSuccessListener = OnSuccessListener<AttestationResponse> { attestationResponse ->
        jwsResult = attestationResponse.jwsResult
        Util.getlogger().debug(TAG, "Success! SafetyNet result:\n$jwsResult")
        synchronized(lock) {
            Util.getlogger().debug(TAG, "mSuccessListener lock notifyAll")
            lock.notifyAll()
        }
    }
    /**
     * Only an ApiException sets checkNextDay; any other exception just clears jwsResult. Both
     * paths notify the lock, so a waiter is released on failure too.
     */
    private val mFailureListener: OnFailureListener = OnFailureListener { e: Exception ->
        if (e is ApiException) {
            // An error occurred while communicating with the service.
            Util.getlogger().debug(TAG, "Error: " + CommonStatusCodes.getStatusCodeString(e.statusCode) + ": " + e.message)
            checkNextDay = true
            jwsResult = null
        } else {
            // A different, unknown type of error occurred.
            Util.getlogger().debug(TAG, "Error! " + e.message)
            jwsResult = null
        }
        synchronized(lock) {
            Util.getlogger().debug(TAG, "mFailureListener lock notifyAll")
            lock.notifyAll()
        }
    }

    companion object {
        private val TAG = MyApplication.TAG + "CheckSafetyNetWorker-->{}"
        private val UNIQUE_WORK_NAME = "CheckSafetyNetWorker"
        /**
         * These live in the companion object, so the flag and the lock are shared by every
         * instance of this worker in the process rather than held per worker.
         */
        private var checkNextDay = false
        private val mRandom = SecureRandom()
        private val lock = Object()
    }

    init {
        appContext = MyApplication.applicationContext()
    }
}
