/*
 * Builds and uploads device log archives as a background WorkManager job. Both enqueue functions
 * cancel and replace the same unique work, so at most one upload stays queued. The first, enque,
 * stores a file path and an optional URL; the second, enqueV2, stores only a version marker.
 * doWorkImpl reads that marker and picks a path. V1 uploads the single stored file to either the
 * device-log API or the given URL. V2 zips the app data directory, enroll.log and an install-time
 * file into a serial-named zip and uploads it. Each upload blocks until its callbacks have set the
 * returned Result.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.EventBus
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.Util.Companion.convertSkyApiOnErrorObjectToStr
import zenvilor.com.skymdm.skyserver.Util.Companion.getSkyErrorResponse

class UploadDeviceLogWorker(ctx: Context, params: WorkerParameters):
        SkyWorker(ctx, params) {

    /**
     * The application context is used for dataDir, cacheDir, external storage and the package
     * manager, not the ctx passed to the constructor.
     */
    private val context = MyApplication.applicationContext()
    companion object {
        private val TAG = MyApplication.TAG + "UploadDeviceLogWorker-->{}"

        // Both enqueue functions use this one name, so a V1 request and a V2 request replace each
        // other.
        val UNIQUE_WORK_NAME = "UploadDeviceLogWorker"

        /**
         * enqueue upload work into workManager
         */
        fun enque(pathName:String, url:String? = null){
            //worker constraints
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            //input data
            val dataBuilder = Data.Builder()

            // A missing file returns before the cancel below, so nothing is scheduled and any
            // upload already queued stays in place.
            if (!File(pathName).exists()){
                Util.getlogger().debug(TAG, "file is not exist")
                return
            }
            dataBuilder.putString("pathName", pathName)
            // The url key is written only when it is non-empty; V1 treats an absent url as a
            // request to use the device-log API.
            if (!url.isNullOrEmpty()){
                dataBuilder.putString("url", url)
            }

            val data = dataBuilder.build()

            val myRequest = OneTimeWorkRequestBuilder<UploadDeviceLogWorker>()
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()

            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)

            WorkManager.getInstance().beginUniqueWork(
                    UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, myRequest).enqueue()
        }

        fun enqueV2() {
            //worker constraints
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val dataBuilder = Data.Builder()
            // This is the only input key. doWorkImpl sends any nonzero value to V2, while requests
            // from enque lack the key and default to 0, which means V1.
            dataBuilder.putInt("enqueueVersion", 2)

            val data = dataBuilder.build()
            val myRequest = OneTimeWorkRequestBuilder<UploadDeviceLogWorker>()
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()

            WorkManager.getInstance(MyApplication.applicationContext()).cancelUniqueWork(UNIQUE_WORK_NAME)

            WorkManager.getInstance(MyApplication.applicationContext()).beginUniqueWork(
                    UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, myRequest).enqueue()
        }
    }

    /**
     * V1 callbacks fill this builder with "time" and "msg" to form the output data on success and
     * on final failure.
     */
    private var outputDataBuilder = Data.Builder()

    /**
     * Recursively adds folderName+fileName to the zip, naming entries by the path with the data
     * dir removed. With dataDir "/data/user/0/pkg", a folderName of
     * "/data/user/0/pkg/shared_prefs/" and a fileName of "a.xml" give the entry
     * "/shared_prefs/a.xml". Paths outside dataDir, such as enroll.log, keep their full absolute
     * path as the entry name.
     */
    private fun zipFiles(folderName: String, fileName: String, zipOutputSteam: ZipOutputStream) {
        try {
            val filepath = folderName + fileName
            val file = File(filepath)
            Util.getlogger().debug(TAG, "folder:" + folderName
                + "\tfile:" + fileName +", " + " parent: " + context.dataDir.parent)
            // A missing path also lands in the else branch. There list() yields null, and the
            // exception that follows is caught and logged, so nothing is added.
            if (file.isFile) {
                val dataDir = context.dataDir.absolutePath
                val relativeDir = folderName.replace(dataDir, "") + fileName
                val zipEntry = ZipEntry(relativeDir)
                val inputStr = FileInputStream(file)
                zipOutputSteam.putNextEntry(zipEntry)
                var len: Int
                val buffer = ByteArray(4096)
                while (inputStr.read(buffer).also { len = it } != -1) {
                    zipOutputSteam.write(buffer, 0, len)
                }
                inputStr.close()
                zipOutputSteam.closeEntry()
            }
            else {
                val fileList = file.list()
                //skip cache folders
                if (fileName == "code_cache" || fileName == "cache" || fileName =="files")
                    return
                if (fileList.isEmpty()) {
                    //no child file, add the empty folder
                    val dataDir = context.dataDir.absolutePath
                    val relativeDir = folderName.replace(dataDir, "") + fileName
                    val dirEntry = ZipEntry(relativeDir)
                    zipOutputSteam.putNextEntry(dirEntry)
                    zipOutputSteam.closeEntry()
                } else {
                    //have child file
                    for (child in fileList) {
                        // The trailing slash keeps the folder and child names separate when they
                        // are joined on the next call.
                        zipFiles("$folderName$fileName/", child, zipOutputSteam)
                    }
                }
            }
        }catch (ex: Exception){
            //just ignore the error
            Util.getlogger().error(TAG, "zipFiles Exception:$ex")
        }
    }
    /**
     * zip file and directory
     */
    private fun zipFolder(srcFile: String, zipFile: String) {
        // Content is added in order: the data dir, then enroll.log, then inst.data. An exception
        // at any step skips the remaining steps and the finish, and is only logged.
        try {
            val zipOutputStream = ZipOutputStream(FileOutputStream(zipFile))
            val srcFiles = File(srcFile)
            Util.getlogger().debug(TAG, srcFiles.parent+ File.separator + srcFiles.name)
            zipFiles(srcFiles.parent+ File.separator, srcFiles.name, zipOutputStream)

            // add enroll.log
            var extPath: File = context.applicationContext.getExternalFilesDir(null)!!
            while(true){
                // get ext storage path: walk up until the path is outside "/Android"
                extPath = extPath.parentFile
                if (!extPath.absolutePath.contains("/Android")){
                    break
                }
            }

            Log.d(TAG, "fileRooot: ${extPath.absolutePath}")
            zipFiles(extPath.absolutePath
                + "/Android/data/" + context.packageName + "/files" + File.separator,
                "enroll.log", zipOutputStream)

            //add inst time
            val instTimeFile = File(context.cacheDir.toString()+ "/" + "inst.data")
            if (!instTimeFile.exists()) instTimeFile.createNewFile()
            val instTime = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).firstInstallTime
            val dataOut = DataOutputStream(FileOutputStream(instTimeFile))
            dataOut.writeLong(instTime)
            dataOut.flush()
            dataOut.close()
            zipFiles(instTimeFile.parent + File.separator,
                "inst.data", zipOutputStream)
            // The temporary file is removed once its bytes are in the zip.
            instTimeFile.delete()
            // finish writes the zip central directory; without it the archive cannot be read.
            zipOutputStream.finish()
            zipOutputStream.close()
        }catch (ex:Exception){
            Util.getlogger().error(TAG, "zipFolder Exception:$ex")
        }
    }
    public override fun doWorkImpl(): Result {
        // A missing "enqueueVersion" reads as 0.
        return if (inputData.getInt("enqueueVersion", 0) == 0)
            doWorkImplV1()
        else
            doWorkImplV2()
    }

    fun doWorkImplV1(): Result {
        var myResult = Result.retry()
        val pathName = inputData.getString("pathName")
        val url = inputData.getString("url")
        val file = File(pathName).absoluteFile

        val logRequestBody = RequestBody.create("Content-Type:multipart/form-data;charset=UTF-8".toMediaTypeOrNull(), file);
        val logBody = MultipartBody.Part.createFormData("file", file.name, logRequestBody);
        // The time is taken before the upload starts and is reported as "time" in the output data,
        // whether the upload succeeds or finally fails.
        val curTime = System.currentTimeMillis()

        // Without a url, the request goes through SkyApiService.instance for the enrolled device
        // id. defaultUrl is used only in the "msg" text.
        if (url.isNullOrEmpty()){
            //using sky api
            val defaultUrl: String =
                    Config.info.serverurl + "api/v" + Config.API_VERSION + "/device/" +
                            Config.info.enrollResponse.skyDeviceId + "/deviceLogs"
            // blockingSubscribe holds the worker thread until the call ends, so myResult is
            // already assigned when it is returned.
            SkyApiService.instance.uploadDeviceLogs(
                    Config.info.enrollResponse.skyDeviceId, logBody).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).blockingSubscribe ({
                        Util.getlogger().debug(TAG, "success")
                        file.delete()
                        outputDataBuilder.putLong("time", curTime)
                        outputDataBuilder.putString("msg", "url: $defaultUrl")
                        myResult = Result.success(outputDataBuilder.build())
                    },{ error ->
                        val skyErrorResponse = getSkyErrorResponse(error)
                        val errorMsg = convertSkyApiOnErrorObjectToStr(error)
                        Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                        // On an expired token the file is kept and the work retried, so the same
                        // file is sent on the next run. Any other error deletes it and fails.
                        if (isApiTokenExpired(skyErrorResponse)) {
                            myResult = Result.retry()
                        } else {
                            Util.getlogger().error(TAG, "upload fail & delete $pathName")
                            file.delete()
                            outputDataBuilder.putLong("time", curTime)
                            outputDataBuilder.putString("msg", "url: $defaultUrl\nerror:$errorMsg")
                            myResult = Result.failure(outputDataBuilder.build())
                        }
                    })
        }else{
            Util.getlogger().debug(TAG, url.toString())
            // On a custom URL, every error is final: the file is deleted and a failure is returned
            // with no token check.
            SkyApiService.createUpload(url).uploadDeviceLogs(logBody).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).blockingSubscribe ({
                        Util.getlogger().debug(TAG, "success")
                        file.delete()
                        outputDataBuilder.putLong("time", curTime)
                        outputDataBuilder.putString("msg", "url: $url")
                        myResult = Result.success(outputDataBuilder.build())

                    }, { error ->
                        Util.getlogger().error(TAG, "upload fail & delete $pathName")
                        file.delete()
                        val errorMsg = convertSkyApiOnErrorObjectToStr(error)
                        Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                        outputDataBuilder.putLong("time", curTime)
                        outputDataBuilder.putString("msg", "url: $url\nerror: $errorMsg")
                        myResult = Result.failure(outputDataBuilder.build())
                    })
        }
        return myResult
    }

    fun doWorkImplV2(): Result {
        // Retry is returned if neither callback fires.
        var myResult = Result.retry()
        val dataDir = context.dataDir.absolutePath
        val serialNum = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
        // The zip is named after the device serial, for example "<cacheDir>/ABC123.zip".
        val path = "${context.cacheDir}/$serialNum.zip"
        val zipLogFile = File(path).absoluteFile
        // A zip left by an earlier run is removed, so zipFolder writes a fresh archive.
        if (zipLogFile.exists())
            zipLogFile.delete()

        // zipFolder catches its own errors, so the upload goes ahead with whatever was written.
        zipFolder(dataDir, path)

        val logRequestBody = zipLogFile.asRequestBody("application/zip".toMediaTypeOrNull())
        val logBody = MultipartBody.Part.createFormData("file", zipLogFile.name, logRequestBody)
        SkyApiService.instance.uploadDeviceLogs(Config.info.enrollResponse.skyDeviceId, logBody).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).blockingSubscribe ({
                    Util.getlogger().debug(TAG, "success")
                    zipLogFile.delete()
                    myResult = Result.success()
                    // Listeners get the outcome through EventBus: success here, or false with the
                    // error message on final failure. A token retry posts nothing.
                    EventBus.getDefault().post(EBDeviceLogUploaded())
                }, { error ->
                    zipLogFile.delete()
                    val skyErrorResponse = getSkyErrorResponse(error)
                    val errorMsg = convertSkyApiOnErrorObjectToStr(error)
                    Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                    if (isApiTokenExpired(skyErrorResponse)) {
                        myResult = Result.retry()
                    }else{
                        EventBus.getDefault().post(EBDeviceLogUploaded(false, error.message))
                        myResult = Result.failure()
                    }
                })
        return myResult
    }
}
