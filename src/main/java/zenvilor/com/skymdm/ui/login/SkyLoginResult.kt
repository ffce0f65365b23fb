package zenvilor.com.skymdm.ui.login

/**
 * Authentication result : success flag or error details.
 */
data class SkyLoginResult(
    val success: Boolean? = null,

    val error: Int? = null,
    val errorCode: String? = null,
    val errorMsg: String? = null
)
