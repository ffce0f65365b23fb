/*
 * Callback receiving each formatted install-progress message; a lambda can implement it.
 */
package zenvilor.com.skymdm.ui.login

fun interface OnMyAppInstallListener {
    fun onUpdateMessage(message: String)
}
