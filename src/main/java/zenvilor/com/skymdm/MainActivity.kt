/*
 * Runs the main screen: a navigation drawer whose selection swaps a web view or a status fragment
 * into the main container, with a header that shows the company id and logo. The chosen drawer
 * item id is kept in MainViewModel, and both onCreate and onNavigationItemSelected go through
 * updateFragment to show it. Repeated taps on the header logo open a device log screen. Some
 * drawer items start other activities, and every resume schedules a delayed password and policy
 * check in the background.
 */
package zenvilor.com.skymdm

import android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.navigation.NavigationView

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.fragment.StatusFragment
import zenvilor.com.skymdm.fragment.WebViewFragment
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener {
    /**
     * Counts taps in the current five-second window that began at lastClickTime. It is reset to 1
     * when a tap falls outside that window, and to 0 once the log opens.
     */
    private var logoTapCount = 0
    private var lastClickTime: Long = 0
    val appContext: Context = MyApplication.applicationContext()

    /**
     * Created on first use and kept by the ViewModel store, so fragmentIndex survives
     * configuration changes and onCreate shows the same screen again.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    companion object {
        private val TAG = "${MyApplication.TAG}${javaClass.simpleName}-->{}"
    }

    private fun startSecondaryProfileSetup() {

        val intent = Intent(this, SetupManagementActivity::class.java)
            .putExtra(EXTRA_PROVISIONING_SKIP_USER_CONSENT, true)
        startActivity(intent)

    }
    private fun updateFragment() {
        // Only the connect and status ids change the container, and any other id leaves the
        // current fragment in place. Each call builds a new fragment and uses replace rather than
        // add, so the container holds one fragment at a time.
        when (viewModel.fragmentIndex) {
            R.id.nav_connect -> {
                supportFragmentManager.beginTransaction().replace(
                    R.id.main_fragment_container,
                    WebViewFragment()
                ).commit()
            }
            R.id.nav_status -> {
                supportFragmentManager.beginTransaction().replace(
                    R.id.main_fragment_container,
                    StatusFragment.newInstance(1)
                ).commit()
            }
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        // If the drawer is open, back only closes it, so a press reaches the default back handling
        // only while the drawer is closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.companyLogo -> {
                // tapping the logo more than six times within five seconds opens the device log
                logoTapCount++

                val now = System.currentTimeMillis()
                // The window is measured from the first tap, not the latest. Taps at 0, 1, 2, 3,
                // 4, 4.5 and 4.9 seconds reach a count of 7 on the last one and open the log,
                // while a tap more than 5 seconds after the first starts the count again at 1.
                // Because lastClickTime starts at 0, the very first tap always takes this branch.
                if ((now - lastClickTime) > 5000) {
                    logoTapCount = 1
                    lastClickTime = now
                } else {
                    if (logoTapCount > 6) {
                        logoTapCount = 0
                        lastClickTime = now
                        val intent = Intent(appContext, DeviceLogActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        Util.getlogger().debug(TAG, "MyonCreate.")
        if (!Config.info.mainActivityFirstStarted) {
            Config.info.mainActivityFirstStarted = true
        }
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        // Index 0 is the drawer's first header, which holds the company id text and the tappable
        // logo.
        val view: View = nav_view.getHeaderView(0)
        val companyId = view.findViewById<TextView>(R.id.companyId)
        companyId.text = Config.info.companyId
        val companyLogo = view.findViewById<ImageView>(R.id.companyLogo)
        companyLogo.setOnClickListener(this)

        // Shows the fragment for the stored index, which is the status screen on a fresh view
        // model.
        updateFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        Util.getlogger().debug(TAG, "MyonDestroy.")

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_inhouse_app -> {
                val context = MyApplication.applicationContext()
                val intent = Intent(context, InHouseAppActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
            R.id.nav_secondary_profile -> {
                startSecondaryProfileSetup()
            }
        }
        // The index is stored even for items that only start an activity, and for those ids
        // updateFragment leaves the container as it was.
        viewModel.fragmentIndex = item.itemId
        updateFragment()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // show the secondary profile menu item only for this company id.

        if (Config.info.companyId != null && Config.info.companyId.equals("777777701")) {
            // The item is only ever made visible here and never hidden, so for any other company
            // id it keeps whatever visibility the drawer menu gave it.
            val navigationView = findViewById<NavigationView>(R.id.nav_view)

            //access view with a reference of navigationView
            val secondaryProfileItem = navigationView.menu.findItem(R.id.nav_secondary_profile)
            if (secondaryProfileItem != null)
                secondaryProfileItem.isVisible = true

        }

        return true
    }

    override fun onResume() {
        super.onResume()
        Util.getlogger().debug(TAG, "MyonResume.")
        // GlobalScope ties the job to no lifecycle, so it still runs after the 3-second delay even
        // if the activity has been paused or destroyed. Each resume starts another such job.
        GlobalScope.launch {
            delay(3000)
            DeviceAdminReceiver.passwordPolicyCheck(appContext, null)

            ApplyPolicyWorker.enque_check_specific_policy(4)
        }


    }

}
