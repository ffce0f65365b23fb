package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyModels

/**
 * Base of the workers that talk to the server. Without a stored API access token, the token is
 * fetched first; the job itself goes in doWorkImpl.
 */
abstract class SkyWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "SkyWorker-->{}"
    }

    abstract fun doWorkImpl(): Result

    override fun doWork(): Result {
        // Any non-success result of the token fetch ends this run with that result.
        if (Config.info.apiAccessToken.isEmpty()) {
            Util.getlogger().debug(TAG, "no api access token, " + javaClass.simpleName)
            val result = WorkerHelper.getAccessKey()
            if (result != Result.success()) {
                return result
            }
        }
        return doWorkImpl()
    }

    /**
     * True when the server reports the token as expired; the check also queues its refresh.
     */
    fun isApiTokenExpired(skyError: SkyModels.ErrorResponse?): Boolean {
        return zenvilor.com.skymdm.skyserver.Util.isApiTokenExpired(skyError)
    }
}
