/*
 * Rethrows the exception held by a Result.Error; any other result returns without effect.
 */
package zenvilor.com.skymdm.ui.login

import zenvilor.com.skymdm.data.Result

internal fun LoginViewModel.checkAfwRemoveAccountsResult(result: Result) {
    when (result) {
        is Result.Error -> throw result.exception
        else -> {}
    }
}
