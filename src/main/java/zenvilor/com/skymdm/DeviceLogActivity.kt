/*
 * Packages the app's private data directory into a zip archive and either saves it to external
 * storage or hands it to a background upload worker, reporting each step as timestamped lines in a
 * text view. onClick picks the destination from the radio group, writes password.txt into the data
 * directory through addPasswordFile, then zipFolder and the recursive zipFiles write the whole
 * tree into the archive. For upload destinations UploadDeviceLogWorker.enque queues the archive,
 * and ObserverUploadFileResult follows the unique work's WorkInfo list, appending status lines to
 * the shared textResult buffer. defaultTime stays zero until this screen builds an archive, which
 * keeps the observer silent until then. The upload button is disabled for the run and turned back
 * on by early exits, by addPasswordFile failures and by zipFolder's finally block.
 */
package zenvilor.com.skymdm

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.UploadDeviceLogWorker

class DeviceLogActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Application context taken once at construction; used for strings, package info and the data
     * and cache directories, so none of these depend on the activity's own lifecycle.
     */
    val context: Context = MyApplication.applicationContext()

    lateinit var edUrl: EditText
    lateinit var btnEditClear: ImageButton
    lateinit var radioGroup: RadioGroup
    lateinit var tvResult: TextView
    lateinit var btnCallback: ImageButton
    lateinit var btnUpload: Button
    /**
     * Running log for the whole screen: lines are only appended, and tvResult is given the entire
     * buffer after each append, so earlier results stay visible.
     */
    val textResult: StringBuilder = StringBuilder()

    /**
     * Zero means no archive has been built on this screen yet; otherwise it holds the build time
     * in milliseconds, which the observer also uses as the timestamp when a WorkInfo has no time
     * output.
     */
    var defaultTime: Long = 0L
        private set

    companion object {
        private val TAG = MyApplication.TAG + this::class.java.simpleName + "-->{}"
    }

    /**
     * Receives the full WorkInfo list of the unique upload work on every LiveData change, and
     * appends lines for every entry in it on each emission, so one upload adds a line per state it
     * passes through.
     */
    inner class ObserverUploadFileResult : Observer<List<WorkInfo>> {
        override fun onChanged(statusList: List<WorkInfo>?) {
            if (statusList == null) {
                return
            }
            Util.getlogger().debug(TAG, defaultTime)
            // Suppresses work history that was reported before this screen built an archive, such
            // as results left from an earlier upload.
            if (defaultTime.toInt() == 0) {
                return
            }
            for (workInfo in statusList) {
                Util.getlogger().debug(TAG, workInfo)
                // SUCCEEDED and FAILED add the worker's msg output on a second line; RUNNING and
                // CANCELLED add only time and label; ENQUEUED and BLOCKED add nothing.
                if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                    val msg: String = context.getString(R.string.device_log_upload_success)
                    textResult.append(
                        zenvilor.com.skymdm.skyserver.Util.getTimeFormat(
                            workInfo.outputData.getLong(
                                "time",
                                defaultTime
                            )
                        )
                    )
                        .append(" ${msg}").append("\n")
                        .append("${workInfo.outputData.getString("msg")}")
                        .append("\n")
                    tvResult.text = textResult
                } else if (workInfo.state == WorkInfo.State.FAILED) {
                    val msg: String = context.getString(R.string.device_log_upload_fail)
                    textResult.append(
                        zenvilor.com.skymdm.skyserver.Util.getTimeFormat(
                            workInfo.outputData.getLong(
                                "time",
                                defaultTime
                            )
                        )
                    )
                        .append(" ${msg}").append("\n").append(
                            "${workInfo.outputData.getString("msg")}"
                        ).append("\n")
                    tvResult.text = textResult
                } else if (workInfo.state == WorkInfo.State.RUNNING) {
                    val msg: String = context.getString(R.string.device_log_upload_running)
                    textResult.append(
                        zenvilor.com.skymdm.skyserver.Util.getTimeFormat(
                            workInfo.outputData.getLong(
                                "time",
                                defaultTime
                            )
                        )
                    ).append(" ${msg}").append("\n")
                    tvResult.text = textResult
                } else if (workInfo.state == WorkInfo.State.CANCELLED) {
                    val msg: String = context.getString(R.string.device_log_upload_cancel)
                    textResult.append(
                        zenvilor.com.skymdm.skyserver.Util.getTimeFormat(
                            workInfo.outputData.getLong(
                                "time",
                                defaultTime
                            )
                        )
                    ).append(" ${msg}").append("\n")
                    tvResult.text = textResult
                }
            }
        }

    }

    // Writes the device-derived password into password.txt inside the given directory
    private fun addPasswordFile(dirPath: String): File? {
        // The file holds three lines: a header, the password as a plain string, and the
        // Arrays.toString form, so chars a and b give the line CharArray is :[a, b].
        val passwordArray = getPasswordArray()
        if (passwordArray != null) {
            try {
                val file = File(dirPath + "/" + "password.txt")
                // writeText replaces any existing content, so a leftover password.txt from an
                // earlier run is overwritten rather than appended to.
                if (!file.exists()) file.createNewFile()

                val string = String(passwordArray)
                val array = Arrays.toString(passwordArray)
                val text =
                    "password is CharArray\n" + "CharArrayToString is :" + string + "\n" + "CharArray is :" + array + "\n"
                val defaultCharset = Charset.defaultCharset()
                file.writeText(text, defaultCharset)
                return file
            } catch (e: Exception) {
                Util.getlogger().error(TAG, "addPasswordFile error: $e")
                // onClick does not call zipFolder when this returns null, so the button must be
                // re-enabled here or it would stay disabled.
                btnUpload.isEnabled = true
            }
        } else {
            Util.getlogger().debug(TAG, "getPasswordArray is null")
            btnUpload.isEnabled = true
        }
        return null
    }

    /**
     * Builds the password from the first install time in milliseconds followed by the package
     * name, so an install time of 1000 and package p.q give 1000p.q; returns null if the package
     * lookup throws.
     */
    private fun getPasswordArray(): CharArray? {
        try {
            val packageManager = context.packageManager
            val packageInfo =
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            val time = packageInfo.firstInstallTime
            return (time.toString() + context.packageName).toCharArray()
        } catch (e: Exception) {
            Util.getlogger().error(TAG, "getPasswordArray error: $e")
            return null
        }
    }

    /**
     * Binds the views, makes the server upload option the initial selection, empties the result
     * buffer and starts observing the upload work.
     */
    private fun init() {
        btnCallback = findViewById(R.id.device_log_callback)
        btnCallback.setOnClickListener(this)
        btnEditClear = findViewById(R.id.btn_ed_clear)
        btnEditClear.setOnClickListener(this)
        radioGroup = findViewById(R.id.radioGroup)
        radioGroup.check(R.id.radio_btn_upload_server)
        edUrl = findViewById(R.id.ed_url)
        btnUpload = findViewById(R.id.devide_log_upload)
        btnUpload.setOnClickListener(this)
        tvResult = findViewById(R.id.tv_result)
        textResult.clear()
        val workManager = WorkManager.getInstance()
        // Observing with the activity as lifecycle owner means callbacks only arrive while the
        // screen is started and stop when it is destroyed.
        workManager.getWorkInfosForUniqueWorkLiveData(UploadDeviceLogWorker.UNIQUE_WORK_NAME)
            .observe(this, ObserverUploadFileResult())
        // No separator is inserted between serverurl and api, so the stored server URL must end
        // with a slash; serverurl h/, version 1 and device id 7 give h/api/v1/device/7/deviceLogs.
        if (Config.info.isEnrolled) {
            val path: String =
                (Config.info.serverurl + "api/v" + Config.API_VERSION + "/device/" + Config.info.enrollResponse.skyDeviceId + "/deviceLogs")
            edUrl.setText(path)
        }

    }

    /**
     * Recursive walk where folderPath always ends with a separator and filePath is one name inside
     * it. Entry names drop the data directory's parent, so with dataDir /d/app the file
     * /d/app/files/a.log becomes entry /app/files/a.log.
     */
    private fun zipFiles(folderPath: String, filePath: String, zipOutputStream: ZipOutputStream) {
        try {
            val targetPath = folderPath + filePath
            val targetFile = File(targetPath)
            Util.getlogger().debug(TAG, "folder:" + folderPath + "\t" + "file:" + filePath)
            if (targetFile.isFile) {
                val fileInputStream = FileInputStream(targetFile)
                val parent = context.dataDir.parent
                val entryPath = folderPath.replace(parent, "") + filePath
                val entry = ZipEntry(entryPath)
                zipOutputStream.putNextEntry(entry)
                // Copies in 4 KiB chunks until read returns -1; use closes the input stream even
                // if writing to the archive throws.
                val bufs = ByteArray(1024 * 4)
                var length: Int
                fileInputStream.use {
                    while (fileInputStream.read(bufs).also { length = it } != -1) {
                        zipOutputStream.write(bufs, 0, length)
                    }
                }
                zipOutputStream.closeEntry()
            } else {
                // The name check below looks only at the last path segment, so any directory named
                // cache or code_cache at any depth is left out, not only the top-level ones.
                val fileList = targetFile.list()
                // cache directories are left out of the archive
                if (filePath == "code_cache" || filePath == "cache"){

                }else{
                    // An empty directory still gets an entry under its own path so it appears in
                    // the archive; a non-empty one recurses with its path plus a slash as the new
                    // folderPath.
                    if (fileList.isEmpty()) {
                        val parent = context.dataDir.parent
                        val entryPath = folderPath.replace(parent, "") + filePath
                        zipOutputStream.putNextEntry(ZipEntry(entryPath))
                        zipOutputStream.closeEntry()
                    } else {
                        for (file in fileList) {
                            val newPath = folderPath + filePath + "/"
                            zipFiles(newPath, file, zipOutputStream)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception stops only this file or subtree; the caller's loop continues with the
            // remaining siblings.
            Util.getlogger().error(TAG, "zipFiles Exception:$e")
        }
    }

    /**
     * Splits the source into its parent and its name so the first entry segment is the source
     * folder itself.
     */
    private fun zipFolder(srcFileString: String, zipFileString: String) {
        try {
            val outZip = ZipOutputStream(FileOutputStream(zipFileString))
            outZip.use {
                val file = File(srcFileString)
                Util.getlogger().debug(TAG, file.parent + File.separator + file.name)
                zipFiles(file.parent + File.separator, file.name, outZip)
                // finish writes the archive's closing records before use closes the stream.
                outZip.finish()
            }
        } catch (e: Exception) {
            Util.getlogger().error(TAG, "zipFolder Exception:$e")
        } finally {
            // Runs whether zipping worked or not, and is the path that re-enables the button after
            // a completed archive.
            btnUpload.isEnabled = true
        }
    }

    /**
     * Every touch event, moves included, hides the soft keyboard and takes focus off the URL field
     * before normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        edUrl.clearFocus()
        return super.dispatchTouchEvent(ev)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.device_log_callback -> {
                onBackPressed()
            }
            R.id.btn_ed_clear -> {
                edUrl.text.clear()
            }
            R.id.devide_log_upload -> {
                // Disabled before any work so repeated taps are ignored; every branch below turns
                // it back on, directly or through addPasswordFile or zipFolder.
                btnUpload.isEnabled = false
                if (Config.info.isEnrolled) {
                    val sn = Util.createDeviceInfo().SN
                    val dataDirPath = context.dataDir.absolutePath
                    // Archive names are the serial number plus a second-resolution timestamp, so a
                    // second tap within the same second hits an existing file and the exists
                    // checks below stop it.
                    val sd = SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss")
                    when (radioGroup.checkedRadioButtonId) {
                        R.id.radio_btn_save_sd -> {
                            val zipPath =
                                Environment.getExternalStorageDirectory().toString() + "/" + sn + "_" + sd.format(
                                    Date(System.currentTimeMillis())
                                ) + ".zip"
                            val f = File(zipPath)
                            if (f.exists()) {
                                Util.getlogger().debug(TAG, "already save log to sd_card")
                                btnUpload.isEnabled = true
                                return
                            }
                            // The password file is written into the data directory before zipping,
                            // so it is included in the archive and stays on disk afterwards.
                            val passWdFile = addPasswordFile(dataDirPath)
                            if (passWdFile != null) {
                                zipFolder(dataDirPath, zipPath)
                                // Set only after zipping finishes, which turns on the observer's
                                // reporting and gives the result line its timestamp.
                                defaultTime = System.currentTimeMillis()
                                // zipFolder swallows its errors, so whether the archive file
                                // exists afterwards is the only success signal here.
                                if (f.exists()) {
                                    val msg: String = zenvilor.com.skymdm.skyserver.Util.getTimeFormat(defaultTime) + " " + context.getString(R.string.device_log_save_sd_success)
                                    textResult.append(msg).append("\n")
                                    tvResult.text = textResult
                                    Util.getlogger().debug(TAG, "save log to sd_card")
                                } else {
                                    val msg: String = zenvilor.com.skymdm.skyserver.Util.getTimeFormat(defaultTime) + " " + context.getString(R.string.device_log_save_sd_fail)
                                    textResult.append(msg).append("\n")
                                    tvResult.text = textResult
                                    Util.getlogger().debug(TAG, "save log to sd_card fail")
                                }
                            } else {
                                Util.getlogger().debug(TAG, "addPasswordFile is null")
                            }
                        }
                        R.id.radio_btn_upload_server -> {
                            // The cache directory lies under the data directory being zipped;
                            // zipFiles skips directories named cache, so the archive does not pick
                            // up itself.
                            val zipPath =
                                context.cacheDir.toString() + "/" + sn + "_" + sd.format(
                                    Date(System.currentTimeMillis())
                                ) + ".zip"
                            val f = File(zipPath)
                            if (f.exists()) {
                                Util.getlogger().debug(TAG, "already upload log to server")
                                btnUpload.isEnabled = true
                                return
                            }
                            val passWdFile = addPasswordFile(dataDirPath)
                            if (passWdFile != null) {
                                zipFolder(dataDirPath, zipPath)
                                defaultTime = System.currentTimeMillis()
                                UploadDeviceLogWorker.enque(zipPath)
                                Util.getlogger().debug(TAG, "upload log to server")
                            } else {
                                Util.getlogger().debug(TAG, "addPasswordFile is null")
                            }
                        }
                        R.id.radio_btn_upload_url -> {
                            // Only emptiness is checked; the text is passed on as entered apart
                            // from the trailing slash added below.
                            if (edUrl.text.length > 0) {
                                val zipPath =
                                    context.cacheDir.toString() + "/" + sn + "_" + sd.format(
                                        Date(System.currentTimeMillis())
                                    ) + ".zip"
                                val f = File(zipPath)
                                if (f.exists()) {
                                    Util.getlogger().debug(TAG, "already upload log to url")
                                    btnUpload.isEnabled = true
                                    return
                                }
                                val passWdFile = addPasswordFile(dataDirPath)
                                if (passWdFile != null) {
                                    zipFolder(dataDirPath, zipPath)
                                    defaultTime = System.currentTimeMillis()
                                    // Ensures the URL handed to the worker always ends with a
                                    // slash, so h/logs becomes h/logs/ while h/logs/ is passed
                                    // unchanged.
                                    if (edUrl.text.last() != '/'){
                                        UploadDeviceLogWorker.enque(zipPath, edUrl.text.toString() + '/')
                                    }else{
                                        UploadDeviceLogWorker.enque(zipPath, edUrl.text.toString())
                                    }
                                    Util.getlogger().debug(TAG, "upload log to url")
                                } else {
                                    Util.getlogger().debug(TAG, "addPasswordFile is null")
                                }
                            } else {
                                // No archive is built for an empty URL, so the button has to be
                                // re-enabled here.
                                val msg: String = context.getString(R.string.device_log_url_empty)
                                textResult.append(msg).append("\n")
                                tvResult.text = textResult
                                Util.getlogger().debug(TAG, "url is empty")
                                btnUpload.isEnabled = true
                            }
                        }
                    }
                } else {
                    // Nothing is packaged when the device is not enrolled; only a message is
                    // shown.
                    val msg: String = context.getString(R.string.device_log_not_enroll)
                    textResult.append(msg).append("\n")
                    tvResult.text = textResult
                    btnUpload.isEnabled = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_log)
        supportActionBar?.hide()
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        val workManager = WorkManager.getInstance()
        workManager.getWorkInfosForUniqueWorkLiveData(UploadDeviceLogWorker.UNIQUE_WORK_NAME)
            .removeObserver(ObserverUploadFileResult())
    }


    /**
     * Only the URL option enables the URL field and its clear button; the other two options
     * disable both, and events from an unchecked button change nothing.
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            val checked = view.isChecked
            when (view.id) {
                R.id.radio_btn_save_sd -> {
                    if (checked) {
                        edUrl.isEnabled = false
                        btnEditClear.isEnabled = false
                        Util.getlogger().debug(TAG, "save_sd click")
                    }
                }
                R.id.radio_btn_upload_server -> {
                    if (checked) {
                        edUrl.isEnabled = false
                        btnEditClear.isEnabled = false
                        Util.getlogger().debug(TAG, "upload_server click")
                    }
                }
                R.id.radio_btn_upload_url -> {
                    if (checked) {
                        edUrl.isEnabled = true
                        btnEditClear.isEnabled = true
                        Util.getlogger().debug(TAG, "upload_url click")
                    }
                }
            }
        }
    }


}
