package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Every field is private with no getter, so values are reached only through Gson, toString, equals
 * or copy. With no no-arg constructor, Gson builds this without running it, so a key missing from
 * the JSON leaves numbers at 0 and resetPasswordType null despite its non-null type.
 */
data class PasswordInfo(
    @SerializedName("lastExpirationTime") private val lastExpirationTime: Long,//上次密码过期时间
    @SerializedName("quality")
    private val quality: Int,//当前密码的复杂度
    @SerializedName("expirationTime")
    private val expirationTime: Long,//密码过期时间
    @SerializedName("expirationTimeOut")
    private val expirationTimeOut: Long,//密码过期时间超时
    @SerializedName("historyLength")
    private val historyLength: Int,//不允许与之前n次输入密码相同
    @SerializedName("maxTimeToLock")
    private val maxTimeToLock: Long,//最长lock时间
    @SerializedName("maxFailedForWipe")
    private val maxFailedForWipe: Int,//清除数据前允许的最大失败次数
    @SerializedName("minLength")
    private val minLength: Int,//密码的最小长度

    @SerializedName("minLetters")
    private val minLetters: Int,//密码中的最小字母字符

    @SerializedName("minLowerCase")
    private val minLowerCase: Int,//密码中的最小小写字母数

    @SerializedName("minNonLetter")
    private val minNonLetter: Int,//密码中允许的最小非字母字符数

    @SerializedName("minNumeric")
    private val minNumeric: Int,//密码中允许的最小数字字符数

    @SerializedName("minSymbols")
    private val minSymbols: Int,//密码中允许的最小符号字符数

    @SerializedName("minUpperCase")
    private val minUpperCase: Int,//密码中允许的最小大写字母数

    @SerializedName("lastSuccessfulTime")
    private val lastSuccessfulTime: Long,//上次成功的时间

    @SerializedName("lastFailureTime")
    private val lastFailureTime: Long,//上次失败的时间

    @SerializedName("lastFailureCount")
    private val lastFailureCount: Int,//上次失败的累计次数

    @SerializedName("lastApplyPasswordTime")
    private val lastApplyPasswordTime: Long,//上次下发的时间

    @SerializedName("lockScreenQuality")
    private val lockScreenQuality: Int,//密码锁屏规则

    @SerializedName("resetPasswordType")
    private val resetPasswordType: String,//密码重置规则

)
