package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName
import zenvilor.com.skymdm.skyserver.workers.CertificateUtil

/**
 * Modèles de données (JSON via Gson) utilisés pour les politiques MDM.
 */
class PolicyModels
{
    // Every parameter has a default, so Kotlin generates a no-argument constructor that Gson uses.
    // A missing key therefore keeps its default, such as policyId -1.
    data class DeviceInfo(
        @SerializedName("groupName")
        val groupName: String = "",
        @SerializedName("policyName")
        val policyName: String = "",
        @SerializedName("policyId")
        val policyId: Int = -1
    )

    data class FactoryResetProtection(
        @SerializedName("FrpAccounts")
        var FrpAccounts : List<String>?,
        @SerializedName("version")
        var version: Int
    )

    data class DirectProxy(
        @SerializedName("host")
        var host: String,
        @SerializedName("port")
        var port: Int,
        @SerializedName("exclList")
        var exclList: List<String>?)

    data class Language(
        @SerializedName("en")
        var en: String,
        @SerializedName("zh_tw")
        var zh_tw: String,
        @SerializedName("zh_cn")
        var zh_cn: String
    )

    data class LauncherTitle(
        @SerializedName("personal")
        var personal: Language,
        @SerializedName("work_profile")
        var workProfile: Language,
        @SerializedName("version")
        var version: Int
    )

    data class GlobalSetting(
        @SerializedName("fields")
        var fields: List<Tuple>,
        @SerializedName("version")
        var version: Int
    )

    // pcks12Info has no @SerializedName, so Gson reads and writes it under its field name.
    data class KeyPair(
        @SerializedName("pfx")
        var pfx: String?,
        @SerializedName("password")
        var password: String?,
        @SerializedName("alias")
        var alias: String,
        @SerializedName("flag")
        var flag: Int,
        @SerializedName("version")
        var version: Int,
        var pcks12Info: CertificateUtil.PKCS12ParseInfo
    )

    data class KeyPairs(
        @SerializedName("key_pair_list")
        var keyPairList: List<KeyPair>?,
        @SerializedName("version")
        var version: Int
    )

    data class EnterpriseConfig(
        @SerializedName("eapMethod")
        var eapMethod: Int,
        @SerializedName("phase2Method")
        var phase2Method: Int?,
        @SerializedName("password")
        var password: String?,
        @SerializedName("ca_list")
        var ca_list: List<String>?,
        @SerializedName("client_pfx")
        var client_pfx: String?,
        @SerializedName("pfx_password")
        var pfx_password: String?,
        @SerializedName("client_private_key")
        var client_private_key: String?,
        @SerializedName("client_cert_list")
        var client_cert_list: List<String>?,
        @SerializedName("identity")
        var identity: String?,
        @SerializedName("anonymousIdentity")
        var anonymousIdentity: String?
    )

    data class KioskAppInfo(
        @SerializedName("pkgName")
        var pkgName: String,
        @SerializedName("label")
        var label: String?,
        @SerializedName("downloadLocation")
        var downloadLocation: String?
    )

    data class KioskConfig(
        @SerializedName("mode")
        var mode: String,
        @SerializedName("kiosk_apps")
        var kioskAppInfos: List<KioskAppInfo>?,
        @SerializedName("version")
        var version: Int
    )

    // Gson builds this class without running its constructor, so a missing key can leave even a
    // non-null declared type null or zero. The private field keeps the JSON key "companyName".
    data class Global(
        @SerializedName("companyName")
        private var _companyName: String?,
        @SerializedName("FrpAccounts")
        var FrpAccounts : List<String>?,
        @SerializedName("version")
        var version: Int
    ) {
        // Gson may leave the backing field null when the key is missing or null, so this getter
        // always returns a string, empty in that case.
        val companyName: String
            get() {
                    return if(_companyName == null)
                "" else _companyName!!
            }
    }

}
