/*
 * Collects static helpers for an Android device-management client: app integrity hashes, root
 * detection, kiosk launcher setup, API error formatting, device IP lookup and database size
 * control. Each helper is a standalone companion function that reads app state through
 * MyApplication.applicationContext() or a passed Context. The only mutable shared state is the
 * checkResult list, which is reused by every root check. Error handling is layered:
 * getSkyErrorResponse and convertSkyApiOnErrorObjectToStr parse JSON error bodies through
 * errorJsonFromString, and formatErrorResponseStr renders them. getDatabaseSize and clearData call
 * each other, trimming the largest table until the database file drops under its limit or nothing
 * is left to delete.
 */
package zenvilor.com.skymdm.skyserver

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64

import com.google.gson.Gson
import com.scottyab.rootbeer.RootBeer

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Enumeration

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util.getHomeIntentFilter
import zenvilor.com.skymdm.common.Util.getlogger
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.locktask.KioskModeActivity
import zenvilor.com.skymdm.skyserver.PolicyModels.CompromisedCheck
import zenvilor.com.skymdm.skyserver.PolicyModels.RootCheck
import zenvilor.com.skymdm.skyserver.workers.CheckApiKeyWorker
import retrofit2.HttpException

class Util {
    companion object {
        private const val SIGN_IN_SUCCESS = 1
        private const val SIGN_IN_FAILED_RESPONSE_ERROR = -1
        private const val KEY_ERROR_CODE = "sky_error_code"
        /**
         * Findings from checkRoot, kept in the companion and shared by every call; checkRoot
         * clears it before adding new entries.
         */
        private val checkResult = ArrayList<String>()
        private val TAG: String = "${MyApplication.TAG}Util-->{}"

        /**
         * Hashes the whole file at apkPath, which defaults to this app's own installed APK, with
         * SHA-256 and returns it Base64-encoded. Base64.DEFAULT wraps lines and adds a trailing
         * newline, so the 32-byte digest comes back as 44 characters plus a line break. Any
         * Throwable, such as a missing file, is printed and turns into null.
         */
        fun getAppChecksum(context: Context, apkPath: String = context.packageCodePath): String? {
            return try {
                Base64.encodeToString(getDigest(FileInputStream(apkPath), "SHA-256"), Base64.DEFAULT)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Streams the input through a DigestInputStream so the digest is updated as bytes are
         * read, without keeping the file in memory. A read error is only logged, so the returned
         * digest then covers just the bytes read before the failure.
         */
        private fun getDigest(`in`: InputStream, algorithm: String): ByteArray {
            var messageDigest = MessageDigest.getInstance(algorithm)
            try {
                val dis = DigestInputStream(`in`, messageDigest)
                val buffer = ByteArray(2 * 1024)
                // Reading is the whole job here: each 2 KiB chunk is fed into messageDigest as a
                // side effect of read, so the loop body stays empty until read returns -1 at end
                // of stream.
                while (dis.read(buffer) != -1) {
                    // NO-OP
                }
                dis.close()
            } catch (e: Exception) {
                getlogger().debug(TAG,"getAppChecksum error:"+e)
            } finally {
                // Closes the caller's stream on both success and failure, so callers pass
                // ownership of the stream to this method.
                `in`.close()
            }

            return messageDigest.digest()
        }
        fun getAppSignatureChecksum(context: Context, packageName: String = context.packageName): String? {
            return try {
                // API 28 and above use the newer SigningInfo, which tells apart multi-signer APKs
                // from single-signer ones, whose certificate history also lists earlier rotated
                // certificates. Older releases fall back to the deprecated signatures array.
                val signatures: Array<out Signature?> = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val packageInfo = context.packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                    val signingInfo = packageInfo.signingInfo

                    if (signingInfo.hasMultipleSigners()) {
                        // apps signed with multiple signers
                        signingInfo.apkContentsSigners
                    } else {
                        // apps signed with single signer
                        signingInfo.signingCertificateHistory
                    }
                } else {
                    val packageInfo = context.packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNATURES
                    )
                    @Suppress("DEPRECATION")
                    packageInfo.signatures
                }

                // Each certificate is hashed on its own with a fresh SHA-256 instance and turned
                // into 64 uppercase hex characters. The results are joined with the default ", "
                // separator, so two signers give "AB…, CD…". Any exception, such as an unknown
                // package, is logged and yields null.
                signatures.map {
                    MessageDigest.getInstance("SHA-256").run {
                        update(it!!.toByteArray())
                        digest()
                    }.let { sha256Checksum -> bytesToHex(sha256Checksum) }
                }.joinToString()
            }catch (e:Exception){
                getlogger().debug(TAG,"getAppSignatureChecksum error:"+e)
                null
            }
        }





        /**
         * Formats epoch milliseconds in the device's default time zone, e.g. 0 in UTC gives
         * "1970-01-01 00:00:00.000". A new SimpleDateFormat is built per call because that class
         * keeps mutable state and cannot be shared between threads.
         */
        @SuppressLint("SimpleDateFormat")
        fun getTimeFormat(time: Long): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

            return sdf.format(Date(time))
        }

        @SuppressLint("MissingPermission")
        fun createEnrollBody(companyId: String, userId: String): SkyModels.EnrollBody {
            val deviceInfo = zenvilor.com.skymdm.common.Util.createDeviceInfo()
            return SkyModels.EnrollBody(companyId, userId, deviceInfo)
        }

        /**
         * A null message falls back to the fixed text "Device enrolled"; resultCode is passed
         * through unchanged.
         */
        fun createEnrollResultBody(resultCode: Int, message: String?): SkyModels.EnrollResultBody {
            return SkyModels.EnrollResultBody(resultCode, message ?: "Device enrolled")
        }

        /**
         * Turns KioskModeActivity into the persistent home screen. It first enables that activity
         * component, then registers it through DevicePolicyManager for the home intent filter, so
         * HOME intents resolve to it without a chooser. addPersistentPreferredActivity is a device
         * or profile owner API and throws SecurityException if this app's admin component does not
         * hold that role.
         */
        fun startKioskLauncher() {
            val dpm by lazy {
                (MyApplication.applicationContext().devicePolicyManager)
            }
            val adminComponentName: ComponentName =
                DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())

            val kioskActivity = ComponentName(
                MyApplication.applicationContext(),
                KioskModeActivity::class.java
            )
            // DONT_KILL_APP keeps the running process alive while the component state changes,
            // since this code runs inside that same process.
            MyApplication.applicationContext().packageManager.setComponentEnabledSetting(
                kioskActivity,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            // dpm is lazy, so the DevicePolicyManager service is only fetched here, after the
            // activity has been enabled.
            dpm.addPersistentPreferredActivity(adminComponentName, getHomeIntentFilter(), kioskActivity)
        }

        /**
         * Runs twelve checks in a fixed order: ten RootBeer detections, this file's own SELinux
         * property check, and RootBeer's Magisk binary check. Each positive check adds its
         * localized reason to checkResult and marks the device compromised. Later checks still run
         * after a hit, so all findings are reported.
         */
        fun checkRoot(): RootCheck {
            var isDeviceCompromised = false
            val rootBeer = RootBeer(MyApplication.applicationContext())
            // checkResult lives in the companion, so the previous call's findings have to be
            // dropped before this run adds its own.
            if(checkResult.size>0) checkResult.clear()
            for(i in 1..12){
                when (i) {
                    1 -> {
                        if (rootBeer.detectRootManagementApps()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_apps))
                                isDeviceCompromised = true

                        }
                    }
                    2 -> {
                        if (rootBeer.detectPotentiallyDangerousApps()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_dangerous_apps))
                            isDeviceCompromised = true
                        }
                    }
                    3 -> {
                        if (rootBeer.detectTestKeys()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_testkey))
                            isDeviceCompromised = true
                        }
                    }
                    4 -> {
                        if (rootBeer.checkForBusyBoxBinary()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_busybox))
                            isDeviceCompromised = true
                        }
                    }
                    5 -> {
                        if (rootBeer.checkForSuBinary()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_su))
                            isDeviceCompromised = true
                        }
                    }
                    6 -> {
                        if (rootBeer.checkSuExists()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_su_variation))
                            isDeviceCompromised = true
                        }
                    }
                    7 -> {
                        if (rootBeer.checkForRWPaths()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_rw_paths))
                            isDeviceCompromised = true
                        }
                    }
                    8 -> {
                        if (rootBeer.checkForDangerousProps()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_dangerous_props))
                            isDeviceCompromised = true
                        }
                    }
                    9 -> {
                        if (rootBeer.checkForRootNative()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_native))
                            isDeviceCompromised = true
                        }
                    }
                    10 -> {
                        if (rootBeer.detectRootCloakingApps()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_cloak))
                            isDeviceCompromised = true
                        }
                    }
                    11 -> {
                        if (isSelinuxFlagInEnabled()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_selinux))
                            isDeviceCompromised = true
                        }
                    }
                    12 -> {
                        if (rootBeer.checkForMagiskBinary()) {
                            checkResult.add(MyApplication.applicationContext().getString(R.string.root_magisk))
                            isDeviceCompromised = true
                        }
                    }
                }
            }
            // With no findings the list holds one "pass" string instead of being empty, so
            // consumers always get at least one entry; isDeviceCompromised stays false in that
            // case.
            if(checkResult.size == 0){
                checkResult.add(MyApplication.applicationContext().getString(R.string.root_pass))
            }
            getlogger().debug(TAG,
                "phone is ${if (isDeviceCompromised) "" else "not"} rooted \n$checkResult"
            )
            return RootCheck(CompromisedCheck(isDeviceCompromised, checkResult))
        }

        /**
         * Reads the ro.build.selinux system property through reflection on the hidden
         * SystemProperties class. It returns true only for the exact value "1"; any other value,
         * or any reflection failure such as a missing class or method, gives false.
         */
        private fun isSelinuxFlagInEnabled(): Boolean {
            try {
                val cls = Class.forName("android.os.SystemProperties")
                val get: Method = cls.getMethod("get", String::class.java)
                // get is a static method, so the receiver passed to invoke is ignored by
                // reflection.
                val selinux = get.invoke(cls, "ro.build.selinux") as String

                return if ("1" == selinux) {
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Turns an API failure into one display string. HTTP errors become "code / detail /
         * request URL", where detail is the formatted JSON error body or else the HTTP status
         * message. Any other Throwable uses its message. Whenever the result ends up empty, the
         * localized unknown-error text is used instead.
         */
        fun convertSkyApiOnErrorObjectToStr(error: Throwable): String {
            var result = ""
            if (error is HttpException) {

                val requestUrl = error.response()?.raw()?.request?.url
                val code = error.code()
                val contentType = error.response()?.errorBody()?.contentType()


                // Only an application/json error body is parsed. For example, a 404 with errorCode
                // "E1" and message "bad" becomes "404 / error code: E1\tbad / " followed by the
                // URL.
                if (contentType?.type == "application" && contentType.subtype == "json") {
                    // The body is read from a clone of the source's buffer, so the original
                    // buffered bytes are not consumed and getSkyErrorResponse can still read them
                    // later.
                    result = "${code} / ${formatErrorResponseStr(
                        errorJsonFromString(
                            error.response()?.errorBody()?.source()?.buffer()?.clone()?.readUtf8()
                        )
                    )} / ${requestUrl}"
                } else {
                    result = "${code} / ${error.message()} / ${requestUrl}"
                }

                if (result.isEmpty()) {
                    val unknownErrorText =
                        MyApplication.applicationContext().getString(R.string.error_unknown)
                    result = "${code} / ${unknownErrorText} url= ${requestUrl}"
                }

            } else if (error is UnknownHostException) {
                result = error.message ?: ""
            } else {
                result = error.message ?: ""
            }

            // Covers non-HTTP errors whose message is null or empty, e.g. an UnknownHostException
            // with no message.
            if (result.isEmpty()) {
                val unknownErrorText =
                    MyApplication.applicationContext().getString(R.string.error_unknown)
                result = unknownErrorText
            }

            return result
        }

        /**
         * Checks the size of the Sky.db file and, when it exceeds the limit and isStop is false,
         * trims data through clearData. clearData calls back here with false after each trim, so
         * trimming repeats until the file is small enough. It calls back with true when the chosen
         * table is empty, which only logs and ends the loop.
         */
        fun getDatabaseSize(context: Context, isStop:Boolean) {
                // The path is built by hand as the databases folder next to filesDir. If the file
                // does not exist, File.length returns 0, which is below the limit and is simply
                // logged.
                val dbPath =context.filesDir.parent  + "/databases/Sky.db"
                val file = File(dbPath)
                val size = file.length()
                // The limit is 100 MiB, i.e. 104,857,600 bytes; a file of exactly that size is not
                // trimmed.
                if(size>100*1024*1024) {
                    if (isStop) {
                        getlogger().debug(TAG, "Database size:$size bytes")
                    }else {
                        getlogger().debug(TAG, "Database size $size bytes too big and clear some old data")
                        // 20000 is the number of rows clearData aims to remove from the largest
                        // table per round.
                        clearData(context,20000)
                    }

                }else{
                    getlogger().debug(TAG, "Database size:$size bytes")
                }
        }


        /**
         * Parses a JSON string into an ErrorResponse with Gson. A null input gives null from Gson
         * itself, and malformed JSON raises an exception that is caught and also turned into null.
         */
        fun errorJsonFromString(jsonString: String?): SkyModels.ErrorResponse? {
            return try {
                val gson = Gson()

                val errorJson = gson.fromJson(jsonString, SkyModels.ErrorResponse::class.java)
                errorJson
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns the parsed error body only for an HttpException whose body is application/json.
         * Every other error, and any unparseable body, gives null. It reads from a buffer clone in
         * the same way as convertSkyApiOnErrorObjectToStr.
         */
        fun getSkyErrorResponse(error: Throwable): SkyModels.ErrorResponse? {
            if (error is HttpException) {
                val contentType = error.response()?.errorBody()?.contentType()
                if (contentType?.type == "application" && contentType.subtype == "json") {
                    return errorJsonFromString(
                        error.response()?.errorBody()?.source()?.buffer()?.clone()?.readUtf8()
                    )
                }
            }
            return null
        }

        /**
         * Builds "error code: X\t" followed by the message, leaving out whichever part is null. A
         * null errorJson, or one with both fields null, gives an empty string.
         */
        fun formatErrorResponseStr(errorJson: SkyModels.ErrorResponse?): String {
            var result = ""
            if (errorJson?.errorCode != null) {
                result += "error code: ${errorJson.errorCode}\t"
            }
            if (errorJson?.errorMesage != null) {
                result += errorJson.errorMesage
            }

            return result
        }

        /**
         * Checks the error code against two fixed values; a match on either schedules
         * CheckApiKeyWorker and returns true. Only the first code also wipes the stored
         * apiAccessToken before scheduling. Any other code, or a null error, returns false without
         * side effects.
         */
        fun isApiTokenExpired(skyError: SkyModels.ErrorResponse?): Boolean {

            if (skyError?.errorCode == "MCAT0002") {
                Config.info.apiAccessToken =""
                CheckApiKeyWorker.enque()
                return true
            }


            if (skyError?.errorCode == "MCAT0001") {
                CheckApiKeyWorker.enque()
                return true
            }

            return false

        }

        private fun getLocalIp():String{
            try {
                val en =
                    NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    var enumIpAddr: Enumeration<InetAddress> = en.nextElement().getInetAddresses()
                    while (enumIpAddr.hasMoreElements()) {
                            val inetAddress: InetAddress = enumIpAddr.nextElement()
                            if (!inetAddress.isLoopbackAddress() && inetAddress is Inet4Address) {
                                return  inetAddress.hostAddress
                            }
                        }
                    }
                    }catch (ex: SocketException) {
                    ex.printStackTrace()
                }
            return "0.0.0.0"
        }

        @Suppress("DEPRECATION")
        fun getIp(context: Context): String {
            val connectivityManager: ConnectivityManager
            connectivityManager =context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
            if (netInfo != null && netInfo.isConnected) {
                if (netInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    try {
                        val en =
                            NetworkInterface.getNetworkInterfaces()
                        while (en.hasMoreElements()) {
                            val interf = en.nextElement()
                            val enumIpAddr = interf.inetAddresses
                            while (enumIpAddr.hasMoreElements()) {
                                val inetAddress = enumIpAddr.nextElement()
                                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                                    return inetAddress.getHostAddress()
                                }
                            }
                        }
                    } catch (ex: SocketException) {
                        ex.printStackTrace()
                    }
                } else if (netInfo.type == ConnectivityManager.TYPE_WIFI) {
                    var wifiManager: WifiManager = context.applicationContext.getSystemService(
                        Context.WIFI_SERVICE
                    ) as WifiManager
                    // Turns Wi-Fi on if the radio reports off, before reading the connection info.
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true)
                    }
                    val  wifiInfo = wifiManager.connectionInfo
                    // WifiInfo gives the IPv4 address as an int with the first octet in the low
                    // byte, which is the layout intToIp expects.
                    val ipAddress: Int = wifiInfo.ipAddress

                    return intToIp(ipAddress)
                } else if (netInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                    return getLocalIp()
                }
            }
            return "0.0.0.0"
        }

        private fun intToIp(i: Int): String {
            return (i and 0xFF).toString() + "." +
                    (i shr 8 and 0xFF) + "." +
                    (i shr 16 and 0xFF) + "." +
                    ((i.shr(24)) and 0xFF)
        }

        /**
         * Encodes each byte as two uppercase hex digits, so the output is always twice as long as
         * the input. For example, byte 0x0A becomes "0A" and byte -1 becomes "FF".
         */
        fun bytesToHex(bytes: ByteArray): String {
            val hexArray = charArrayOf(
                '0',
                '1',
                '2',
                '3',
                '4',
                '5',
                '6',
                '7',
                '8',
                '9',
                'A',
                'B',
                'C',
                'D',
                'E',
                'F'
            )
            val hexChars = CharArray(bytes.size * 2)
            for (j in 0 until bytes.size) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before shifting, so
                // the high index v ushr 4 stays within 0..15.
                val v = bytes[j].toInt() and 0xFF
                hexChars[j * 2] = hexArray[v ushr 4]
                hexChars[j * 2 + 1] = hexArray[v and 0x0F]
            }
            return String(hexChars)
        }



        /**
         * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes of content. Both checked
         * exceptions are rethrown as RuntimeException, so callers never get a partial result.
         */
        fun md5(content: String): String {
            val hash: ByteArray
            try {
                hash = MessageDigest.getInstance("MD5").digest(content.toByteArray(charset("UTF-8")))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("NoSuchAlgorithmException", e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("UnsupportedEncodingException", e)
            }

            val hex = StringBuilder(hash.size * 2)
            for (b in hash) {
                // Integer.toHexString drops leading zeros, so a byte such as 0x05 would give one
                // character; prefixing "0" keeps every byte at two digits.
                if ((b.toInt() and 0xff) < 0x10) hex.append("0")
                hex.append(Integer.toHexString(b.toInt() and 0xff))
            }
            return hex.toString()
        }

        /**
         * Trims one table per call, choosing among device events, locations and system logs, and
         * then hands back to getDatabaseSize to re-check the file size. If the chosen table is
         * empty, it logs and stops instead, which ends the trimming loop.
         */
        private fun clearData(context: Context,deleteNum:Int){
            val deviceEventDao = SkyDatabase.getDatabase(context).deviceEventDao()
            val locationDao = SkyDatabase.getDatabase(context).locationDao()
            val systemLogDao = SkyDatabase.getDatabase(context).systemLogDao()

            val allDeviceEvent =  deviceEventDao.getAllDeviceEvent()
            val allLocation = locationDao.loadAllLocation()
            val allSystemLog =  systemLogDao.getAllSystemLog()
            // The largest table is judged by the length of each full list's toString, not by row
            // count. indexOf returns the first maximum, so ties go to device events, then
            // locations. If all three are empty, every length is 2 for "[]", so index 0 is picked
            // and the empty device-event branch ends the loop.
            when( mutableListOf(allDeviceEvent.toString().length,allLocation.toString().length,allSystemLog.toString().length).let { listOfTemp -> listOfTemp.indexOf(listOfTemp.maxOrNull()) }){
                0->{
                    if(allDeviceEvent.isNotEmpty()){
                        // deleteOldEvents keeps the newest rows it is given: with fewer rows than
                        // deleteNum none are kept, otherwise the oldest deleteNum rows go.
                        if(allDeviceEvent.size<deleteNum){
                            deviceEventDao.deleteOldEvents(0)
                        }else{
                            // For example, 25,000 events with deleteNum 20000 pass 5,000.
                            deviceEventDao.deleteOldEvents(allDeviceEvent.size - deleteNum)
                        }
                    }else{

                        // Passing true makes getDatabaseSize only log the size, so it does not
                        // call clearData again.
                        getDatabaseSize(context,true)
                        getlogger().debug(TAG, "no any can clear deviceEvent data")
                        return
                    }
                }
                1->{
                    if(allLocation.isNotEmpty()){
                        // The list is loaded again here rather than reusing allLocation. With
                        // 5,000 rows, below deleteNum, the id comes from the last row of the full
                        // list. With 30,000 rows, it comes from the last row of
                        // loadAllLocation(20000).
                        if(allLocation.size<deleteNum){
                            locationDao.deleteOldLocations(locationDao.loadAllLocation().last().id)
                        }else{
                            locationDao.deleteOldLocations(locationDao.loadAllLocation(deleteNum).last().id)
                        }
                    }else{
                        getDatabaseSize(context,true)
                        getlogger().debug(TAG, "no any can clear location data")
                        return
                    }
                }
                2->{
                    if(allSystemLog.isNotEmpty()){
                        if(allSystemLog.size<deleteNum){
                            systemLogDao.deleteOldLogs(systemLogDao.getAllSystemLog().last().id)
                        }else{
                            systemLogDao.deleteOldLogs(systemLogDao.getAllSystemLog(deleteNum).last().id)
                        }
                    }else{
                        getDatabaseSize(context,true)
                        getlogger().debug(TAG, "no any can clear systemLog data")
                        return
                    }
                }
            }
            // Passing false re-runs the size check, which calls clearData again while the file is
            // still above 100 MiB.
            getDatabaseSize(context,false)
            return
        }

    }
}
