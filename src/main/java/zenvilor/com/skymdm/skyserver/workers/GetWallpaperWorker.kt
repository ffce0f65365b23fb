/*
 * Downloads a wallpaper image from the Sky server and applies it with WallpaperManager. enque does
 * nothing unless the app is device owner. Otherwise it flattens the policy's WallpaperData into
 * the work input and queues a tagged job that waits for a connected network. doWorkImpl reads
 * those keys back, blocks on the download and sets the stream. It passes crop, backup and target
 * flags only on API levels that accept them.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Rect
import android.os.Build

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.wallpaperManager

import retrofit2.HttpException

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.PolicyModels
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.Util.Companion.convertSkyApiOnErrorObjectToStr
import zenvilor.com.skymdm.skyserver.Util.Companion.getSkyErrorResponse

class GetWallpaperWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    companion object {
        private val TAG = "${MyApplication.TAG}GetWallpaperWorker-->{}"
        val WORK_TAG_NAME = "GetWallpaperWorker"

        fun enque(wallpaperData: PolicyModels.WallpaperData) {
            if (!Util.isDeviceOwner(MyApplication.applicationContext())) {
                Util.getlogger().debug(TAG, "enque ... quit.")
                return
            }

            Util.getlogger().debug(TAG, "enque")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // These keys must match the strings doWorkImpl reads. That method treats a rect_left
            // of -1 as meaning no crop rectangle.
            val data = Data.Builder()
                .putString("wallpaper_id", wallpaperData.wallpaper_id)
                .putInt("which", wallpaperData.which)
                .putBoolean("allowBackup", wallpaperData.allowBackup)
                .putInt("rect_left", wallpaperData.rect_left)
                .putInt("rect_top", wallpaperData.rect_top)
                .putInt("rect_right", wallpaperData.rect_right)
                .putInt("rect_bottom", wallpaperData.rect_bottom)
                .build()

            val request = OneTimeWorkRequestBuilder<GetWallpaperWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .addTag(WORK_TAG_NAME)
                .build()

            // No unique name is used, so each call starts an independent job, and nothing here
            // replaces or orders earlier wallpaper jobs.
            WorkManager.getInstance()
                .beginWith(request)
                .enqueue()
        }
    }

    @SuppressLint("MissingPermission")
    override fun doWorkImpl(): Result {
        val skyDeviceId: String = Config.info.enrollResponse?.skyDeviceId ?: ""
        var result: Result = Result.retry()

        val currentUserInfo = Util.getCurrentUserInfo()
        Util.getlogger().debug(TAG, "doWorkImpl: $currentUserInfo")

        // A missing or empty id is sent to the server as "-1".
        val wallpaperId: String = inputData.getString("wallpaper_id")?.let {
            if (it.isNotEmpty()) {
                it
            } else {
                "-1"
            }
        } ?: "-1"

        SkyApiService.instance.getWallpaper(skyDeviceId, wallpaperId)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .blockingSubscribe({
                Util.getlogger().debug(TAG, "success")
                // Only rect_left is checked. If it is not -1, all four values build the Rect; for
                // example 0, 0, 1080, 1920 crops to that area. Otherwise the whole image is used.
                val rect = if (inputData.getInt("rect_left", -1) != -1) {
                    Rect(
                        inputData.getInt("rect_left", -1),
                        inputData.getInt("rect_top", -1),
                        inputData.getInt("rect_right", -1),
                        inputData.getInt("rect_bottom", -1)
                    )
                } else {
                    null
                }

                val wallpaperManager: WallpaperManager = MyApplication.instance!!.wallpaperManager
                val allowBackup = inputData.getBoolean("allowBackup", false)
                // When no value is stored, the lock screen is the target.
                val which = inputData.getInt("which", WallpaperManager.FLAG_LOCK)
                // The crop, backup and which arguments exist only from Android N on. Older
                // versions set the system wallpaper from the whole stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    wallpaperManager.setStream(it.byteStream(), rect, allowBackup, which)
                } else {
                    wallpaperManager.setStream(it.byteStream())
                }

                result = Result.success()
            }, {
                // Whatever the token check reports, every error is retried except an HTTP 404,
                // which makes the job fail at once.
                isApiTokenExpired(getSkyErrorResponse(it))

                val errorMsg = convertSkyApiOnErrorObjectToStr(it)
                Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                result = Result.retry()

                if (it is HttpException && it.code() == 404) {
                    result = Result.failure()
                }
            })

        return result
    }
}
