/*
 * Holds the app's persisted settings: a process-wide InfoModel kept in the companion, whose
 * properties each map to one key in the SharedPreferences file "data", plus a separate direct-boot
 * model holding a migration flag. The caller picks the storage by passing one of the
 * PreferencesProvider objects to setInfo, and every later read of info depends on that call having
 * happened first. crackServerUrlByCompanyId splits a company id into its id and server type, and
 * settles the server URL from a global system setting or the default. Structured values are stored
 * as Gson JSON strings and decoded again on each read.
 */
package zenvilor.com.skymdm.skyserver

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.PreferencesProvider
import com.google.gson.Gson
import com.zalreto.kotpref.encrypt.support.pref.EcBooleanPref
import com.zalreto.kotpref.encrypt.support.pref.EcFloatPref
import com.zalreto.kotpref.encrypt.support.pref.EcIntPref
import com.zalreto.kotpref.encrypt.support.pref.EcLongPref
import com.zalreto.kotpref.encrypt.support.pref.EcStringNullablePref
import com.zalreto.kotpref.encrypt.support.pref.EcStringPref
import org.slf4j.LoggerFactory
import java.util.TreeSet
import zenvilor.com.skymdm.MyApplication

/**
 * The constructor is private, so Config is never instantiated; all access goes through the
 * companion and the nested objects.
 */
class Config private constructor()  {

    companion object {
        /**
         * Stays null until setInfo runs; nothing creates it lazily, so the caller alone decides
         * where the model's data is stored.
         */
        private var _Info: InfoModel? = null
        val info : InfoModel
            get() {
                // Throws AssertionError rather than building a default model, so any read of info
                // before setInfo fails at the call site.
                if(_Info == null)
                    throw AssertionError("must initialize it before using it")

                return _Info!!
            }
        /**
         * Can be called again to swap the model; later reads of info return the new instance.
         */
        fun setInfo(value: InfoModel) {
            _Info = value
        }

        val defaultServer: String
            get() = "https://server-qa.example:62443/"

        // company id: xxx..<server type>
        fun crackServerUrlByCompanyId(aCompanyId: String): String {
            // Example: "acme..qa" gives index 4, server type "qa" and returned id "acme";
            // "acme..a..b" splits at the first "..", giving type "a..b". Because the check is
            // index > 0, an id that starts with ".." is left whole and keeps type prod.
            var cid=aCompanyId.trim()

            var server_type="prod"
            val index = cid.indexOf("..")
            if(index > 0) {
                server_type = cid.substring(index + 2)
                cid = cid.substring(0, index)
            }

            // read from the global setting, first priority.
            var contentResolver = MyApplication.instance?.applicationContext?.contentResolver
            // A non-empty value of the global setting xcmdm_server_url always wins and overwrites
            // the stored URL, but it leaves serverType unchanged.
            var str=Settings.Global.getString(contentResolver,"xcmdm_server_url")
            if (!str.isNullOrEmpty()) {
                info.serverurl=str
            } else if(info.serverurl.isEmpty() || info.serverurl == defaultServer) {
                // The default URL and the parsed server type are written only when no URL is
                // stored or the stored one is still the default; a custom stored URL is kept and
                // serverType is not touched.
                info.serverurl = defaultServer
                info.serverType=server_type
            }

            // Only the id part is returned; the parsed server type leaves this method only through
            // info.serverType.
            return cid
        }

        private val TAG = MyApplication.TAG + "Config-->{}"

        /**
         * InfoModel.deviceStatus defaults to -1, which matches DEVICE_STATUS_UNKNOW.
         */
        val DEVICE_STATUS_UNKNOW = -1
        val DEVICE_STATUS_UNAPPROVED = 0
        val DEVICE_STATUS_APPROVED = 2

        val API_VERSION = 1

        /**
         * Used as the kotprefName of InfoModel, so it names the SharedPreferences file behind
         * every InfoModel property.
         */
        val PREF_FILE_NAME = "data"

        val prefCID="cid"
        val prefUID="uid"
        val prefServerUrl="serverUrl"
        val prefAutoConnect="autoConnect"


    }

    /**
     * Opens preferences in device-protected storage, which Android lets an app read before the
     * user first unlocks the device after boot.
     */
    private object MyDirectBootStoragePreferencesProvider : PreferencesProvider {
        override fun get(context: Context, name: String, mode: Int): SharedPreferences {
            return context
                .createDeviceProtectedStorageContext()
                .getSharedPreferences(name, mode)
        }
    }

    /**
     * Lives in its own file, enc_storage, in device-protected storage, apart from InfoModel. This
     * lets the isMigrated flag be read whichever provider InfoModel was given.
     */
    object directBootStorageInfo : KotprefModel(
        MyApplication.applicationContext(),
        MyDirectBootStoragePreferencesProvider
    ) {
        override val kotprefName: String
            get() = "enc_storage"

        /**
         * Key data1 here is in the enc_storage file, so it does not clash with InfoModel's data1
         * in the data file.
         */
        var isMigrated by booleanPref(key="data1")

    }
    /**
     * Returns the ordinary credential-protected preferences of the given context and logs its name
     * each time kotpref asks for them.
     */
    object CredentialEncryptedPreferencesProvider : PreferencesProvider {
        val myname: String
            get() = "CredentialEncryptedPreferencesProvider"

        override fun get(context: Context, name: String, mode: Int): SharedPreferences {
            Log.d(MyApplication.TAG + "mypref: ", myname)
            return context.getSharedPreferences(name, mode)
        }
    }


    /**
     * Works like CredentialEncryptedPreferencesProvider but goes through a device-protected
     * storage context. Passing this provider to setInfo puts the data file where it can be read
     * before unlock.
     */
    object DeviceEncryptedPreferencesProvider : PreferencesProvider {
        val myname: String
            get() = "DeviceEncryptedPreferencesProvider"

        override fun get(context: Context, name: String, mode: Int): SharedPreferences {
            Log.d(MyApplication.TAG + "mypref: ", myname)
            return context
                .createDeviceProtectedStorageContext()
                .getSharedPreferences(name, mode)
        }
    }



    /**
     * Each property maps to a fixed key in the data file. Most use the Ec* delegates, and the rest
     * use kotpref's own booleanPref, intPref, stringPref and stringSetPref. Keys must stay unique
     * and unchanged, since a renamed key makes existing installs read the default.
     */
    class InfoModel(preferencesProvider: PreferencesProvider) : KotprefModel(MyApplication.applicationContext(), preferencesProvider) {
        override val kotprefName: String
            get() = PREF_FILE_NAME

        /**
         * Defaults to defaultServer, which is why crackServerUrlByCompanyId treats an empty URL
         * and the default URL alike.
         */
        var serverurl: String by EcStringPref(default = Config.defaultServer,key="data1")

        var companyId: String? by EcStringNullablePref(default = null,key="data2")
        var userId: String? by EcStringNullablePref(default = null,key="data3")
        var isEnrolled: Boolean by booleanPref(default = false,key="data4")
        var defaultKey: String? by EcStringNullablePref(default = null,key="data5")
        var deviceKey: String? by EcStringNullablePref(default = null,key="data6")
        var apiAccessToken: String by EcStringPref("",key="data7")
        var apiEncodeBody: Boolean by booleanPref(false,key="data8")
        var fcmToken: String? by EcStringNullablePref("",key="data9")
        /**
         * Raw JSON behind enrollResponse; writing it directly bypasses Gson, so it must hold text
         * that parses as SkyModels.EnrollResponse.
         */
        var enrollResponse_impl: String? by EcStringNullablePref(default = null,key="data10")

        var emmUser: SkyModels.EmmUserInfo?
            get() {
                val s= emmUser_impl
                // Null and empty both read as no user, and setting null stores null, so callers
                // cannot tell the two stored states apart.
                if(s == null || s.isEmpty())
                    return null
                else
                    return Gson().fromJson(s, SkyModels.EmmUserInfo::class.java)
            }
            set(value){
                if(value==null){
                    emmUser_impl=null
                }else {
                    emmUser_impl = Gson().toJson(value)
                }
            }
        private var emmUser_impl: String? by EcStringNullablePref(default = null,key="data11")

        /**
         * Never null: an absent or empty value yields a fresh default EnrollResponse. Each read
         * decodes a new object, so changes to it persist only after it is assigned back.
         */
        var enrollResponse: SkyModels.EnrollResponse
            get() {
                val s=enrollResponse_impl
                if(s == null || s.isEmpty())
                    return SkyModels.EnrollResponse()
                return Gson().fromJson(s,SkyModels.EnrollResponse::class.java)
            }
            set(value){
                enrollResponse_impl = Gson().toJson(value)
            }


        var afwAccountId:String? by EcStringNullablePref(default = null,key="data12")
        var companyId_tmp:String? by EcStringNullablePref(default = null,key="data13")
        var userId_tmp:String? by EcStringNullablePref(default = null,key="data14")

        var post_prov_done:Boolean by booleanPref(false,key="data15")
        var deviceStatus:Int by EcIntPref(-1,key="data16")
        var serverType:String by EcStringPref("prod",key="data17")
        var defaultIME:String by EcStringPref("", key="data18")
        var resetPwdToken:String by EcStringPref("",key="data19")
        var kioskConfig:String? by EcStringNullablePref(default=null, key="data20")

        var currentVersion:Int by EcIntPref(-1,key="data21")
        var wifiState:Int by intPref(0,key="data22")
        var bluetoothState:Int by intPref(0,key="data23")
        var mainNetworkProfile:Int by EcIntPref(-1,key="data25")
        var mdmType:Int by EcIntPref(0,key="data26")

        private var _restrictPlayAccountSetting:String? by EcStringNullablePref(default=null,key="data24")
        var restrictPlayAccountSetting:PolicyModels.RestrictPlayAccountSetting?
            get() {
                val s=_restrictPlayAccountSetting
                // Unlike emmUser, clearing this setting stores an empty string rather than null;
                // isNullOrEmpty makes both read back as null.
                if(s.isNullOrEmpty())
                    return null
                else
                    return Gson().fromJson(s, PolicyModels.RestrictPlayAccountSetting::class.java)
            }
            set(value){
                if(value==null){
                    _restrictPlayAccountSetting=""
                }else {
                    _restrictPlayAccountSetting = Gson().toJson(value)
                }
            }

        var passwordMD5:String by EcStringPref("",key="data28")


        /**
         * These are the logger names the logConfig setter hands to LoggerFactory; LOG_CONSOLE is
         * also the stored default.
         */
        val LOG_CONSOLE: String ="logback"
        val LOG_SOCKET: String ="logback-socket"
        val LOG_ENROLL: String ="logback-enroll"


        private var logConfig_impl: String by EcStringPref(LOG_CONSOLE,key="data30")

        /**
         * Caches the stored name in the backing field. A read with an empty field loads
         * logConfig_impl, so a stored empty string is re-read on every access.
         */
        var logConfig: String = ""
            get() {
                if(field.isEmpty())
                    field=logConfig_impl
                return field
            }
            set(t) {
                // The setter persists the name, updates the cache and at once replaces
                // MyApplication.logger0 with the logger of that name; reading the property never
                // changes logger0.
                logConfig_impl=t
                field=t
                MyApplication.logger0 = LoggerFactory.getLogger(t)
            }




        var serverCa_enc: String? by EcStringNullablePref(default = null,key="data35")

        var autoConnect: Boolean by booleanPref(false, key="data37")
        var provisionWifiDeleted: Boolean by booleanPref(false, key="data38")

        /**
         * Declared val, so its contents change only by mutating the returned set; TreeSet supplies
         * the empty default.
         */
        val apiWhitelistPackages : MutableSet<String> by stringSetPref(key="data40") { TreeSet() }

        var customApnApiEnabled: Boolean by booleanPref(false, key="data45")

        var notSuspendEnable : Boolean by booleanPref(false,key="data47")
        var notSuspendlistApps : String by EcStringPref("",key="data48")
        var hidelistApps : String by EcStringPref("",key="data49")
        var installableWhitelistApps : String by EcStringPref("",key="data50")
        var uninstallBlockedApps : String by EcStringPref("",key="data51")
        var installableBlacklistApps : String by EcStringPref("",key="data52")
        var installableSDK23Apps : String by EcStringPref("",key="data53")
        var installableWhitelistDualApps : String by EcStringPref("",key="data54")

        var groupName: String by stringPref("", key="data55")

        var policyName : String by EcStringPref("",key="data60")
        var policyId : Int by EcIntPref(0,key="data65")
        var applyPolicyComplete : Boolean by booleanPref(false, key="data68")
        var policyVersion : Int by EcIntPref(-1,key="data70")

        /**
         * Until a check stores results, the text holds a not-checked message and both integrity
         * flags default to true.
         */
        var safetyNetCompromised : String by EcStringPref("Not checked yet",key="data72")
        var safetyNetCtsProfileMatch : Boolean by booleanPref(true,key="data75")
        var safetyNetHasBasicIntegrity : Boolean by booleanPref(true,key="data80")
        var safetyNetCheckTime : Long by EcLongPref(0,key="data85")

        var locationDefaultTracking : Boolean by booleanPref(false,key="dat87")

        //一次性路线定位
        var locationOnTimeTracking : Boolean by booleanPref(false,key="data89")

        //路线自动跟踪
        var locationTracking : Boolean by booleanPref(false,key="data91")

        var gpsDefaultState : Boolean by booleanPref(false,key="data93")

        var locationUploadPeriod : Int by EcIntPref(1380,key="data94")
        var locationTrackTime: Long by EcLongPref(300 * 1000,key="data95")

        var locationTrackDistance : Float by EcFloatPref(200.0f,key="data98")

        var cmdMsgInstallDPC : String by EcStringPref("",key="data100")

        var highAccuracuy : Boolean by booleanPref(false,key="data102")

        var workProfileReady : Boolean by booleanPref(false,key="data104")

        var configuredSsidJson : String by EcStringPref("",key="data200")

        var bluetoothBlackClassStr:String by EcStringPref("",key="data210")

        var reqSetNewPassword : Boolean by booleanPref(false,key="data220")
        var resetPasswordType : String by EcStringPref("",key="data222")
        /**
         * The -1 defaults keep a never-set time or count apart from any real value of zero or
         * more.
         */
        var lastSuccessfulTime : Long by EcLongPref(-1,key="data224")
        var lastFailureTime : Long by EcLongPref(-1,key="data226")
        var lastFailureCount : Int by EcIntPref(-1,key="data228")
        var lastApplyPasswordTime : Long by EcLongPref(-1,key="data230")

        var mqtturl : String by EcStringPref("",key="data601")
        var fotaUrl : String by EcStringPref(default="",key="data602")

        var oemconfig_serial: Int by intPref(default=0,key="data605")

        var adamPushConfigured: Boolean by EcBooleanPref(false,key="data607")
        var adamPushEnabled: Boolean by EcBooleanPref(false,key="data608")

        var saveAsVpnKeyPairsChecked: Boolean by EcBooleanPref(false,key="data610")
        var elog: Boolean by booleanPref(false,key="data615")
        var enrollFullComplete: Boolean by booleanPref(false,key="data625")

        // sign-in policy
        var signInPolicyInstallAppsListSaved: Boolean by EcBooleanPref(false,key="data630")
        var signInPolicyEAapWiFiSaved: Boolean by EcBooleanPref(false,key="data635")
        var signInPolicyWallpaperSaved: Boolean by EcBooleanPref(false,key="data640")
        var signInVer: Int by EcIntPref(2,key="data645") //Sign in policy switch
        var signInConnectToPolicyWifi: Boolean by EcBooleanPref(true,key="data650") //Sign in policy switch

        // hashed device id
        var deviceHashId: String by EcStringPref("",key="data655")

        //for kiosk
        var kioskMode: String by stringPref("default",key="data660")
        var kioskApps: String by EcStringPref("",key="data662")
        var kioskLauncherFirstTimeStart: Boolean by booleanPref(false,key="data624")

        var mainActivityFirstStarted: Boolean by booleanPref(false,key="data626")

        //new value for playIntegrity
        var playIntegrityCheckEnable2: Boolean by EcBooleanPref(false,key="data672")
        /**
         * The -1 default keeps an unset interval apart from any non-negative stored value.
         */
        var playIntegrityInterval2: Long by EcLongPref(-1,key="data674")
    }
}
