/*
 * onCreate reads the stored kiosk config JSON into the view model, where the grid adapter finds
 * custom labels, and builds an auto-fitting grid as the whole screen. onResume rereads the mode
 * and the app list from Config each time the home screen comes back. It refreshes the lock task
 * allow-list, then either launches the single app or fills the grid. The click listener and the
 * adapter share one filtered list, so a tapped position names the package shown in that cell.
 */
package zenvilor.com.skymdm.locktask

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.PolicyModels

/**
 * The home screen in kiosk mode (skyserver.Util.startKioskLauncher makes it the persistent home
 * activity). It pins itself and the kiosk apps in lock task mode. In "single" mode it starts the
 * one kiosk app, in "custom" mode it shows the kiosk apps to start; in any other mode it closes.
 */
class KioskModeActivity : AppCompatActivity() {

    companion object {
        private val TAG = MyApplication.TAG + "KioskModeActivity-->{}"
    }

    private lateinit var kioskModeViewModel: KioskModeViewModel
    private lateinit var gridView: GridView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kioskModeViewModel = ViewModelProviders.of(this).get(KioskModeViewModel::class.java)
        // The view model follows this activity's lifecycle from here on.
        lifecycle.addObserver(kioskModeViewModel)
        val json = Config.info.kioskConfig
        // With no stored config, kioskConfig stays unset and each cell shows the app's own label.
        if (!json.isNullOrEmpty()) {
            kioskModeViewModel.kioskConfig = Gson().fromJson(json, PolicyModels.KioskConfig::class.java)
        }

        gridView = GridView(this)
        gridView.numColumns = GridView.AUTO_FIT
        // 96 dp in pixels: at density 2.0 a column is 192 px wide.
        gridView.columnWidth = (96 * resources.displayMetrics.density).toInt()
        gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        gridView.gravity = Gravity.CENTER
        setContentView(gridView)
    }

    override fun onResume() {
        super.onResume()
        val mode = Config.info.kioskMode
        Util.getlogger().info(TAG, "onResume kioskMode: $mode")
        // This check runs before any lock task call, so other modes close without pinning
        // anything.
        if (mode != "custom" && mode != "single") {
            finish()
            return
        }

        // Only installed apps that can be launched are offered.
        val apps = Config.info.kioskApps.split(";").filter {
            // Splitting a list that ends in ";", as "a;b;", leaves an empty last entry, which this
            // drops.
            it.isNotEmpty() && packageManager.getLaunchIntentForPackage(it) != null
        }
        startLockTaskMode(apps)

        // "single" with no launchable app falls through and shows an empty grid.
        if (mode == "single" && apps.isNotEmpty()) {
            startApp(apps[0])
            return
        }
        gridView.adapter = KioskAppAdapter(apps)
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            startApp(apps[position])
        }
    }

    /**
     * The home screen stays; back does nothing.
     */
    override fun onBackPressed() {
    }

    private fun startLockTaskMode(apps: List<String>) {
        // Without device owner rights nothing is pinned, but the apps are still offered.
        if (!Util.isDeviceOwner(this)) {
            Util.getlogger().debug(TAG, "startLockTaskMode not DO ... quit.")
            return
        }
        devicePolicyManager.setLockTaskPackages(
            DeviceAdminReceiver.getComponentName(this), (apps + packageName).toTypedArray())
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Repeated resumes don't start lock task again while it is already on.
        if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
            startLockTask()
        }
    }

    private fun startApp(pkg: String) {
        Util.getlogger().debug(TAG, "startApp $pkg")
        // An app removed since the list was filtered is skipped without a message.
        val intent = packageManager.getLaunchIntentForPackage(pkg) ?: return
        // The app opens in its own task rather than on top of the home screen's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * One cell per app: its icon above its label. The label of the kiosk config wins over the
     * app's own.
     */
    private inner class KioskAppAdapter(private val apps: List<String>) : BaseAdapter() {
        override fun getCount(): Int = apps.size

        override fun getItem(position: Int): Any = apps[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val pkg = apps[position]
            val info = packageManager.getApplicationInfo(pkg, 0)
            val label = kioskModeViewModel.kioskConfig?.kioskAppInfos?.firstOrNull { it.pkgName == pkg }?.label
            // 48 dp: at density 2.0 the icon is 96 px square, with 24 px of padding above and
            // below.
            val size = (48 * resources.displayMetrics.density).toInt()
            val icon = packageManager.getApplicationIcon(info)
            icon.setBounds(0, 0, size, size)

            // A recycled cell is reused, and every property is set again below.
            val view = (convertView as? TextView) ?: TextView(this@KioskModeActivity)
            view.text = if (label.isNullOrEmpty()) packageManager.getApplicationLabel(info) else label
            view.gravity = Gravity.CENTER
            view.setPadding(0, size / 4, 0, size / 4)
            view.setCompoundDrawables(null, icon, null, null)
            return view
        }
    }
}
