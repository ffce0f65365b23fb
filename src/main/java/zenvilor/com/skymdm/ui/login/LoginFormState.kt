package zenvilor.com.skymdm.ui.login

/**
 * Data validation state of the login form.
 */
data class LoginFormState(
    val companyIdError: Int? = null,
    val userIdError: Int? = null,
    val isDataValid: Boolean = false
)
