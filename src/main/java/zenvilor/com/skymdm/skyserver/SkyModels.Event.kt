package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * 事件
 */
data class Event(
    @SerializedName("event_id") val id: Int,//事件id
    @SerializedName("currentProfileType")
    private val currentProfileType: Int,//当前工作空间
    @SerializedName("created_at")
    private val created_at: Long,//创建时间
    @SerializedName("messageId")
    private val messageId: String,//事件消息id
    @SerializedName("name")
    private val name: String,//事件名称
    @SerializedName("eventType")
    private val eventType: Int,//事件分类类型
    @SerializedName("message")
    private val message: String,//事件内容json字符串
    @SerializedName("param")
    private val param: String,//事件校验信息
    @SerializedName("ip")
    private val ip: String,//事件上传ip地址
    @SerializedName("policy_id")
    private val policy_id: Int,//组策略id
    @SerializedName("policy_version")
    private val policy_version: Int,
    @SerializedName("location")
    private val location: Array<Any>,//坐标
)
