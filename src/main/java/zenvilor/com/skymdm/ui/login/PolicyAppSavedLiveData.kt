/*
 * An object called as a no-argument function that returns Kotpref LiveData for the
 * signInPolicyInstallAppsListSaved preference, so observers see it change.
 */
package zenvilor.com.skymdm.ui.login

import androidx.lifecycle.LiveData
import com.chibatching.kotpref.livedata.asLiveData
import zenvilor.com.skymdm.skyserver.Config

internal object PolicyAppSavedLiveData: () -> LiveData<Boolean> {
    override fun invoke(): LiveData<Boolean> {
        return Config.info.asLiveData(Config.info::signInPolicyInstallAppsListSaved)
    }
}
