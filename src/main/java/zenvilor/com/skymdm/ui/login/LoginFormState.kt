package zenvilor.com.skymdm.ui.login

/**
 * Data validation state of the login form.
 */
data class LoginFormState(
    val companyIdError: Int? = null,
    private val userIdError: Int? = null,
    val isDataValid: Boolean = false
)
