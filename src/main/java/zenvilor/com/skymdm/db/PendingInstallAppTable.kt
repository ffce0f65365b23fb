/*
 * Room entity describing one app waiting to be downloaded and installed: its package, version,
 * download URLs, progress flags and the command message that requested it.
 */
package zenvilor.com.skymdm.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id is null until Room assigns one on insert; fields without ColumnInfo keep their property names
 * as column names.
 */
@Entity(tableName = "pending_install_app")
data class PendingInstallAppTable(

    val pkgName: String?,

    var name: String? = null,

    @ColumnInfo(name = "is_policy_app") val isPolicyApp: Boolean = false,//true: policy app, false: privated app
    @ColumnInfo(name = "is_dpc") val isDpc: Boolean = false,//true: dpc, false: others app

    @ColumnInfo(name = "version_code") var versionCode: Int = -1,
    var download_url: String? = null,
    var download_url_cached: String? = null,

    val downloaded: Boolean = false,
    val installed: Boolean = false,
    @ColumnInfo(name = "app_info_received") var appInfoReceived: Boolean = false,
    @ColumnInfo(name = "cmd_message_id") val cmdMessageId: String? = null,

) {
    // not part of equals/hashCode/toString
    @PrimaryKey(autoGenerate = true) var id: Int? = null
}
