package zenvilor.com.skymdm.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PendingInstallAppTable(

    val pkgName: String?,

    var name: String? = null,

    val isPolicyApp: Boolean = false,//true: policy app, false: privated app
    val isDpc: Boolean = false,//true: dpc, false: others app

    var versionCode: Int = -1,
    var download_url: String? = null,
    var download_url_cached: String? = null,

    val downloaded: Boolean = false,
    val installed: Boolean = false,
    var appInfoReceived: Boolean = false,
    val cmdMessageId: String? = null,

) {
    // not part of equals/hashCode/toString
    @PrimaryKey(autoGenerate = true) var id: Int? = null
}
