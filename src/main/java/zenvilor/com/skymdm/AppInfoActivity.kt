/*
 * Shows details of one app passed in through Intent extras and drives one install button whose
 * look follows an integer state read from the local database. onResume registers a local receiver
 * for the "appInstall" action and draws the state. onPause unregisters it, so each return to the
 * screen re-reads the state. Each broadcast re-queries the database and redraws. Pressing install
 * enqueues AppInstallerWorker with the download URL and package name and asks the list screens to
 * refresh. The receiver and broadcast manager live in the companion, so every instance of this
 * screen shares them.
 */
package zenvilor.com.skymdm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide

import org.jetbrains.anko.textColor

import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.workers.AppInstallerWorker

class AppInfoActivity :AppCompatActivity(), View.OnClickListener{

    companion object {
        /**
         * Non-null only between onResume and onPause, so getLocalBroadcastManager returns null
         * outside that window.
         */
        private var localBroadcastManager: LocalBroadcastManager?= null
        private var receiver: LocalBroadcastReceiver?= null
        private val TAG = MyApplication.TAG + "AppInfoActivity-->{}"

        fun getLocalBroadcastManager(): LocalBroadcastManager? {
            return localBroadcastManager
        }
    }
    private val context = MyApplication.applicationContext()
    private lateinit var appInfoViewModel : AppInfoViewModel
    private lateinit var tvAppName : TextView
    private lateinit var tvAppVersion : TextView
    /**
     * Stays -1 when the caller passes no "appVersionCode" extra; createStateButton compares it
     * with the installed version.
     */
    private var appVersionCode = -1
    private lateinit var tvDescription : TextView
    private lateinit var tvLoading: TextView
    private lateinit var btnCallback : ImageButton
    private lateinit var btnAppInstall : Button
    private lateinit var pgLoading : ProgressBar
    private lateinit var imgIcon : ImageView
    private lateinit var imgScreenshot : ImageView
    private var appState = 0  //1：未安装， 0：已安装， 3：可更新，  2、4：安装中
    private lateinit var downloadUrl: String
    private lateinit var pkgName : String


    /**
     * Description: 注册自定义广播
     * @param : []
     * @return : void
     */
    private fun registerAppInstallReceiver(){
        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        receiver = LocalBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("appInstall")
        localBroadcastManager!!.registerReceiver(receiver!!, intentFilter)
    }


    /**
     * Redraws the button, progress bar and loading text for a state: 0 disabled, 1 install, 3
     * update, 2 and 4 loading with a green or blue tint; any other value leaves the views
     * unchanged.
     */
    private fun createStateButton(appState: Int){
        when (appState){
            0 -> {
                btnAppInstall.setBackgroundResource(R.drawable.bg_round_button_installed)
                try {
                    val pm = packageManager
                    // Throws when pkgName is not installed, which falls to the catch and shows the
                    // plain installed text.
                    val packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES)
                    // Example: passed code 5 and installed code 7 show the installed versionName;
                    // with the default -1, any installed version shows it.
                    if (appVersionCode < packageInfo.longVersionCode)
                        btnAppInstall.text = this.getString(R.string.app_install_version) + " " + packageInfo.versionName + " " + this.getString(R.string.app_version)
                    else
                        btnAppInstall.text = this.getString(R.string.app_installed)
                }catch (e: Exception){
                    btnAppInstall.text = this.getString(R.string.app_installed)
                    Util.getlogger().debug(TAG, "can't get app info")
                }
                btnAppInstall.textColor = this.resources.getColor(R.color.btn_black_text)
                btnAppInstall.isEnabled = false
                btnAppInstall.visibility = VISIBLE
                tvLoading.visibility = GONE
                pgLoading.visibility = GONE
            }
            1 -> {
                btnAppInstall.setBackgroundResource(R.drawable.bg_round_button_install)
                btnAppInstall.text = this.getString(R.string.app_install)
                btnAppInstall.textColor = Color.WHITE
                btnAppInstall.isEnabled = true
                btnAppInstall.visibility = VISIBLE
                tvLoading.visibility = GONE
                pgLoading.visibility = GONE
            }
            // Loading states only hide the button, so its enabled flag and colours stay as they
            // were last set.
            2 -> {
                btnAppInstall.text = this.getString(R.string.app_install)
                btnAppInstall.visibility = GONE
                tvLoading.visibility = VISIBLE
                pgLoading.visibility = VISIBLE
                pgLoading.indeterminateDrawable.setColorFilter(this.resources.getColor(R.color.btn_green),PorterDuff.Mode.SRC_IN)
            }
            3 -> {
                btnAppInstall.setBackgroundResource(R.drawable.bg_round_button_update)
                btnAppInstall.text = this.getString(R.string.app_update)
                btnAppInstall.textColor = Color.WHITE
                btnAppInstall.isEnabled = true
                btnAppInstall.visibility = VISIBLE
                tvLoading.visibility = GONE
                pgLoading.visibility = GONE            }
            4 -> {
                btnAppInstall.visibility = GONE
                tvLoading.visibility = VISIBLE
                pgLoading.visibility = VISIBLE
                pgLoading.indeterminateDrawable.setColorFilter(this.resources.getColor(R.color.btn_blue),PorterDuff.Mode.SRC_IN)
            }
        }
    }

    private fun init() {
        tvAppName = findViewById (R.id.app_info_appname)
        tvAppVersion = findViewById (R.id.app_info_appversion)
        tvLoading = findViewById (R.id.app_info_loading_text)
        tvDescription = findViewById (R.id.app_info_description)

        btnCallback = findViewById(R.id.app_info_callback)
        btnAppInstall = findViewById<Button>(R.id.app_info_install)
        pgLoading = findViewById(R.id.app_info_loading)
        imgIcon = findViewById (R.id.app_info_icon)
        imgScreenshot = findViewById (R.id.app_info_screenshot)

        btnCallback.setOnClickListener (this)
        btnAppInstall.setOnClickListener (this)

        tvAppName.text = intent.getStringExtra("appName")
        tvAppVersion.text = intent.getStringExtra("appVersion")
        appVersionCode = intent.getIntExtra("appVersionCode", -1)
        // Missing package name or URL become empty strings, so these lateinit fields are set in
        // onCreate before onResume reads them.
        pkgName = intent.getStringExtra ("appPackageName") ?: ""
        tvDescription.text = intent.getStringExtra ("appDescription")
        downloadUrl = intent.getStringExtra ("appDownloadUrl") ?: ""

        //获取APP图标
        Glide.with (context)
            .load (intent.getStringExtra ("appIcon"))
            .error(R.mipmap.app_info_logo)
            .into(imgIcon)
    }

    /**
     * Description: 从数据库中查询该pkgName的安装状态
     * @param : []
     * @return : int
     */
    private fun selectData(): Int {
        // Queries on the main thread and calls the DAO twice; a null state is mapped to 1, the
        // same value that shows the install button.
        val appInfoDao = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext()).appInfoDao()
        return if (appInfoDao.selectAppState (pkgName) == null)
            1
        else {
            appInfoDao.selectAppState (pkgName).toInt()
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.app_info_callback -> {
                InHouseAppFragment.adapterDataChange ()
                onBackPressed ()
            }
            R.id.app_info_install -> {
                // Shows loading directly rather than through createStateButton, so the progress
                // bar keeps whatever tint it last had.
                btnAppInstall.visibility = GONE
                pgLoading.visibility = VISIBLE
                tvLoading.visibility = VISIBLE
                AppInstallerWorker.enque(downloadUrl, pkgName)
                // Passes the state read at the last onResume, because broadcasts do not update
                // appState.
                InHouseAppActivity.appDownloading(pkgName, appState)
                InHouseAppFragment.adapterDataChange ()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_info)
        init()
        // appState is still 0 here because onResume reads it for the first time.
        Util.getlogger().debug( TAG, "onCreate appState = " + appState )

        appInfoViewModel = ViewModelProviders.of(this).get(AppInfoViewModel::class.java)
    }

    override fun onPause() {
        super.onPause()
        // 注销动态注册的广播接收器
        localBroadcastManager?.unregisterReceiver(receiver!!)
        localBroadcastManager = null
        receiver = null
    }

    /**
     * Description: 注册广播
     * @param : []
     * @return : void
     */
    override fun onResume() {
        super.onResume()
        // receiver is shared through the companion, so a non-null value means one is already
        // registered, and registration and redraw are skipped.
        if (receiver == null){
            registerAppInstallReceiver()
            appState = selectData()
            createStateButton(appState)
        }
    }


    inner class LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Redraws from a fresh query but does not store the result in appState.
            createStateButton(selectData())
        }
    }


}
