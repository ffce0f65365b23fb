/*
 * Function object that looks up the DevicePolicyManager from the application context on each call,
 * through Anko's devicePolicyManager extension.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.admin.DevicePolicyManager

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.MyApplication

internal object DpmProvider : () -> DevicePolicyManager {
    override fun invoke(): DevicePolicyManager {
        val ctx = MyApplication.applicationContext()
        return ctx.devicePolicyManager
    }
}
