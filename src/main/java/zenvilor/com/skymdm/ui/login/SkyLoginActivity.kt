/*
 * Hosts the login fragment in a screen that stays on and ignores the back button. The fragment is
 * added only on first creation, because after recreation the fragment manager restores it itself.
 */
package zenvilor.com.skymdm.ui.login

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.ProvisioningStateUtil
import zenvilor.com.skymdm.common.Util

class SkyLoginActivity : AppCompatActivity() {

    companion object {
        private val TAG = MyApplication.TAG + "SkyLoginActivity-->{}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sky_login)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (savedInstanceState == null) {

            supportFragmentManager.beginTransaction().replace(R.id.container, LoginFragment.newInstance())
                .commitNow()
        }

        val isAllow = ProvisioningStateUtil.isProvisioningAllowed(this, "android.app.action.PROVISION_MANAGED_DEVICE")
        Util.getlogger().debug(TAG, "isProvisioningAllowed: ${isAllow} ... should be false")

    }

    /**
     * Does not call super, so back presses only log and never close the screen.
     */
    override fun onBackPressed() {
        Util.getlogger().debug(TAG, "onBackPressed")
    }

}
