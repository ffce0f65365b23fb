package zenvilor.com.skymdm.skyserver

/**
 * All parameters have defaults, so absent JSON keys keep -1 or "".
 */
data class SkyCommand(
    var commandVersion: Int=-1,
    var order:Int=-1,
    var messageId:String="",
    var createdTime:Long=-1,
    var commandType:String="",
    var parameter: String=""
)
