/*
 * Starts the real MyApplication under Robolectric and follows what a user first sees. The first
 * test resolves the package's launch intent and expects its target to be SkyLoginActivity with the
 * sign-in fields showing. The second test runs initialize twice from a stored version 10502 and
 * counts how many times each run starts the sign-in screen.
 */
package zenvilor.com.skymdm

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.ui.login.SkyLoginActivity

class AppStartTest : AppTestBase() {

    @Test
    fun applicationStartsAndTheLauncherOpensTheSignInForm() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        assertEquals(app.packageName, app.applicationInfo.processName)
        becomeDeviceOwner()

        // targetActivity is set when the launcher entry resolves through an activity alias, and
        // the alias must point at SkyLoginActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SkyLoginActivity::class.java.name,
            app.packageManager.resolveActivity(launch, 0)!!.activityInfo.targetActivity)

        val activity = Robolectric.buildActivity(SkyLoginActivity::class.java, Intent(launch)).setup().get()
        // Work the activity posted during setup runs before the views are checked.
        shadowOf(activity.mainLooper).idle()
        for (id in listOf(R.id.companyId, R.id.userId)) {
            assertEquals(View.VISIBLE, activity.findViewById<EditText>(id).visibility)
        }
        val signIn = activity.findViewById<Button>(R.id.sign_in_button)
        assertTrue(signIn.isShown)
    }

    @Test
    fun afterAnUpdateTheUpgradeStepsRunOnceNotOnEveryStart() {
        becomeDeviceOwner()
        Config.info.currentVersion = 10502
        val signIns = List(2) {
            // The boot flag is cleared by reflection, so initialize does its boot steps on both
            // passes, as it would on two separate starts.
            app.javaClass.getDeclaredField("isNormalBootInitialized").apply { isAccessible = true }.setBoolean(app, false)
            app.initialize()
            // The queue of started activities is drained, and the sign-in screens in it are
            // counted.
            generateSequence { shadowOf(app).nextStartedActivity }.count { it.component?.className == SkyLoginActivity::class.java.name }
        }
        // [1, 0]: the first pass after the update starts sign-in once and raises the stored
        // version to 10503, so the second pass finds nothing to upgrade.
        assertEquals(listOf(1, 0), signIns)
        assertEquals(10503, Config.info.currentVersion)
    }
}
