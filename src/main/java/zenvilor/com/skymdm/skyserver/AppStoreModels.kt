/*
 * Gson-mapped data classes for an app store response: StoreLayout pairs a device mode with a
 * Layout, whose apps list holds StoreAppInfo entries, each carrying an AppVersion. The
 * @SerializedName keys are matched literally against the JSON field names, so changing a key
 * string changes which payload field fills the property.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class AppStoreModels {

    /**
     * Every parameter has a default, so Kotlin also gives this class a no-argument constructor.
     */
    data class AppVersion( @SerializedName("versionString") val versionString: String = "",
                           @SerializedName("versionCode") val versionCode: Int = -1)

    /**
     * state is the only var in these models, so it is the one field that can change after parsing;
     * category is private, so code outside this class cannot read it.
     */
    data class StoreAppInfo(
        @SerializedName("category") private val category: String? = null,
        @SerializedName("app_id") val app_id: String,
        @SerializedName("name") val name: String,
        @SerializedName("icon") val icon: String,
        @SerializedName("minAndroidSdkVersion") val minAndroidSdkVersion: Int = 0,
        @SerializedName("app_version") val app_version: AppVersion,
        @SerializedName("version") val version: Int = 0,
        @SerializedName("pkgName") val pkgName: String,
        @SerializedName("description") val description: String,
        @SerializedName("download_url") val download_url: String,
        @SerializedName("screenshots") val screenshots: ArrayList<String>,
        @SerializedName("permissions") val permissions: ArrayList<String>,
        @SerializedName("support_manage_configurations") val support_manage_configurations: String,
        @SerializedName("website") val website: String,
        @SerializedName("email") val email: String,
        @SerializedName("state") var state: Int = 0,
        @SerializedName("progress") val progress: Int = 0
    )

    /**
     * Keys such as appliactions must stay exactly as the server sends them, whatever the property
     * is called.
     */
    data class Categories(
        @SerializedName("commons") private val commons: String,
        @SerializedName("appliactions")  private val appliactions: String
    )

    data class Layout(
        @SerializedName("categories") private val categories: Categories? = null,
        @SerializedName("version") val version: Int = 0,
        @SerializedName("apps")
        val apps: ArrayList<StoreAppInfo>
    )

    data class StoreLayout(
        @SerializedName("deviceMode") val deviceMode: String,
        @SerializedName("layout") val layout: Layout
    )

}
