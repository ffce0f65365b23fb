/*
 * Supplies the application context's DevicePolicyManager on every call, through Anko's
 * devicePolicyManager extension property.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.admin.DevicePolicyManager

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.MyApplication

internal object CompanionDpmProvider : () -> DevicePolicyManager {
    override fun invoke(): DevicePolicyManager {
        return MyApplication.applicationContext().devicePolicyManager
    }
}
