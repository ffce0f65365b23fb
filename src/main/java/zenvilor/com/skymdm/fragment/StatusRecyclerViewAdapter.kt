/*
 * Shows a fixed list of eight device-management status rows in a RecyclerView, each backed by a
 * BaseInfo object in mItems whose setup fills a shared row layout when onBindViewHolder binds that
 * position. Rows read their values from Config.info, DevicePolicyManager and the policy database.
 * When the app is device owner, two rows show a refresh button: one checks the server for a newer
 * app version on a background thread and offers a dialog to enqueue an update, and the other
 * enqueues a policy fetch. The version button is disabled while a check runs and enabled again on
 * each path that ends the check.
 */
package zenvilor.com.skymdm.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.afollestad.materialdialogs.MaterialDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.jetbrains.anko.devicePolicyManager
import org.jetbrains.anko.runOnUiThread

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.dummy.DummyContent
import zenvilor.com.skymdm.db.PolicyTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.Util
import zenvilor.com.skymdm.skyserver.workers.CheckUpdateAppWorkerV2
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker

/**
 * [RecyclerView.Adapter] that lists the device management status entries.
 */
class StatusRecyclerViewAdapter(
    private val mListener: StatusFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The list index is the adapter position, so the add order in init fixes where each row
     * appears; 12 is only the starting capacity, and init adds eight entries.
     */
    private val mItems = ArrayList<BaseInfo>(12)
    private val mOnClickListener: View.OnClickListener

    /**
     * getItemViewType always returns ITEM_TYPE_SIMPLE, so every row uses the same holder and
     * layout.
     */
    enum class ItemType (val value:Int) {
        ITEM_TYPE_SIMPLE(1),
        ITEM_TYPE_IMAGE(2),
    }

    /**
     * mView is handed to RecyclerView.ViewHolder, which exposes it as itemView; the row setups
     * reach their views through itemView.
     */
    abstract inner class BaseViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {
    }

    inner class NormalViewHolder(mView: View) : BaseViewHolder(mView)

    /**
     * Holders are recycled between rows, so each setup sets the icon, title, txt_primary and
     * icon_end visibility itself rather than relying on what the view showed before.
     */
    abstract inner class BaseInfo() {
        abstract fun setup(holder: ViewHolder)
    }

    inner class ManagedProfileInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_managed_type)
            holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_managed_type))
            holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
            val dpm = holder.itemView.context.devicePolicyManager
            val pkgName = holder.itemView.context.packageName
            // Device owner is tested first, so profile-owner text appears only when the app is not
            // device owner; if neither check holds, the BYOD text is shown.
            val isProfileOwner = dpm.isProfileOwnerApp(pkgName)
            if (dpm.isDeviceOwnerApp(pkgName)) {
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(holder.itemView.context.getString(R.string.status_managed_type_device_owner))
            } else if (isProfileOwner) {
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(holder.itemView.context.getString(R.string.status_managed_type_work_profile))
            } else {
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(holder.itemView.context.getString(R.string.status_managed_type_byod))
            }
        }
    }

    inner class ManagedStatusInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_managed_status)
            holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_managed_status))
            holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
            // Only DEVICE_STATUS_APPROVED counts as managed; any other status value, including an
            // unset one, shows the not-managed text.
            if (Config.info.deviceStatus == Config.DEVICE_STATUS_APPROVED) {
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(holder.itemView.context.getString(R.string.status_managed))
            } else {
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(holder.itemView.context.getString(R.string.status_not_managed))
            }
        }
    }

    inner class DpcVersionInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_agent_version)
            // The refresh button is offered only to a device-owner app; otherwise icon_end is
            // hidden.
            if (zenvilor.com.skymdm.common.Util.isDeviceOwner(holder.itemView.context)) {
                holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.icon_button).setImageResource(R.drawable.app_reflash_blue)
                // checkAppVersion blocks its thread, so it runs on a new plain thread; the button
                // is disabled right away so further taps do nothing until the check enables it
                // again.
                holder.itemView.findViewById<LinearLayout>(R.id.icon_end).setOnClickListener{
                    thread {
                       checkAppVersion(holder)
                    }
                    Toast.makeText(holder.itemView.context, R.string.dpc_check_update, Toast.LENGTH_SHORT).show()
                    holder.itemView.findViewById<LinearLayout>(R.id.icon_end).isEnabled = false;
                }
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
            }
            holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_agent_version))
            holder.itemView.findViewById<TextView>(R.id.txt_primary).setText("1.5.3-public")
        }
    }

    /**
     * Asks the server for this package's app info for the enrolled device id and compares the
     * returned versionCode with the build's own code. blockingSubscribe blocks the calling thread
     * and runs both callbacks on it, so this must not be called on the main thread, and all UI
     * work inside is posted with runOnUiThread.
     */
    fun checkAppVersion(holder: ViewHolder) {
        val context = holder.itemView.context
        val apiService = SkyApiService.instance;
        apiService.getAppInfo(Config.info.enrollResponse.skyDeviceId, null, holder.itemView.context.packageName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .blockingSubscribe({ res ->
                    context.runOnUiThread {
                        // Only a strictly greater server code opens the dialog: a server code of
                        // 10600 shows it, while 10503 or lower shows the up-to-date toast.
                        zenvilor.com.skymdm.common.Util.getlogger().debug(TAG, "check for update: 10503, ${res.app_version.versionCode}")
                        // 10503 is the version code of this build
                        if (10503 < res.app_version.versionCode) {
                            // OK enqueues the update worker by package name from an IO coroutine,
                            // and both buttons enable the refresh button again.
                            var dialog = MaterialDialog(context)
                                    .title(R.string.new_version_found)
                                    .message(R.string.update_now)
                                    .positiveButton(android.R.string.ok, click = {

                                        GlobalScope.launch(Dispatchers.IO) {
                                            CheckUpdateAppWorkerV2.enqueByPackageName(context.packageName)
                                        }
                                        holder.itemView.findViewById<LinearLayout>(R.id.icon_end).isEnabled = true;
                                    })
                                    .negativeButton(android.R.string.cancel, click = {
                                        holder.itemView.findViewById<LinearLayout>(R.id.icon_end).isEnabled = true;
                                    })
                            dialog.show()
                            // The cancel listener handles a dialog dismissed by back or an outside
                            // touch, where neither button is clicked, so the refresh button is
                            // still enabled again.
                            dialog.setOnCancelListener {
                                holder.itemView.findViewById<LinearLayout>(R.id.icon_end).isEnabled = true;
                            }
                        } else {
                            Toast.makeText(context, R.string.app_up_to_date, Toast.LENGTH_SHORT).show()
                            holder.itemView.findViewById<LinearLayout>(R.id.icon_end).isEnabled = true;
                        }
                    }
                },
                        { error ->
                            val errRes = Util.getSkyErrorResponse(error)
                            Util.isApiTokenExpired(errRes)
                            // An expired API token is the only error that leads to a retry.
                            val needRetry = Util.isApiTokenExpired(errRes)

                            val msg = Util.convertSkyApiOnErrorObjectToStr(error);
                            zenvilor.com.skymdm.common.Util.getlogger().error(TAG, "check for update: " + msg)
                            // The retry waits one second on the same background thread and then
                            // calls checkAppVersion again, so retries continue for as long as each
                            // error reports an expired token.
                            if (needRetry) {
                                Thread.sleep(1*1000)
                                checkAppVersion(holder);
                            } else {
                                // Any other error shows a failure toast and enables the refresh
                                // button again.
                                context.runOnUiThread {
                                    Toast.makeText(context, R.string.dpc_check_update_error, Toast.LENGTH_SHORT).show()
                                    holder.itemView.findViewById<LinearLayout>(R.id.icon_end).isEnabled = true;
                                }
                            }

                        }
                );
    }

    inner class DeviceIdInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_device_id)
            holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_device_id))
            // Shows the device id from the enrollment response exactly as stored.
            holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(Config.info.enrollResponse.skyDeviceId)
            holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
        }
    }

    inner class GroupNameInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_group_name)
            holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_group_name))
            // Shows Config.info.groupName as stored, with no fallback text.
            holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(Config.info.groupName)
            holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
        }
    }

    inner class AfwAccountInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_managed_play_account)
            holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_afw_account))
            holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
            // Order of precedence: a non-empty account id is shown as is; failing that, a
            // non-empty user token shows the processing text; otherwise the unknown text appears.
            // A null value fails its test in the same way as an empty one.
            if (Config.info.afwAccountId?.isNotEmpty() == true){
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(Config.info.afwAccountId)
            } else if (Config.info.emmUser?.emmUserInfoInner?.userToken?.isNotEmpty() == true) {
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(holder.itemView.context.getString(R.string.status_afw_account_processing))
            } else {
                holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(holder.itemView.context.getString(R.string.status_managed_type_unknown))
            }
        }
    }

    inner class PolicyInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_policy)
            if (zenvilor.com.skymdm.common.Util.isDeviceOwner(holder.itemView.context)) {
                holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.icon_button).setImageResource(R.drawable.app_reflash_blue)
                // Unlike the version button, this click does not disable the button, so each tap
                // shows the toast and enqueues the policy workers again.
                holder.itemView.findViewById<LinearLayout>(R.id.icon_end).setOnClickListener{
                    Toast.makeText(holder.itemView.context, R.string.policy_check_update, Toast.LENGTH_SHORT).show()
                    GetPolicyWorker.enqueAll(false)
                }
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
            }
            holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_policy_title))
            val tv = holder.itemView.findViewById<TextView>(R.id.txt_primary)
            // The name and version are joined into one label, for example name "Base" and version
            // 3 give "Base (V. 3)".
            tv.setText(Config.info.policyName + " (V. " + Config.info.policyVersion +")")
        }
    }

    inner class PolicySyncTimeInfo() : BaseInfo() {
        override fun setup(holder: ViewHolder) {
            // The database read runs in an async block on Dispatchers.Default and is awaited
            // before the result is posted to the UI thread. Because this finishes after
            // onBindViewHolder has returned, the row's views stay as they were until the post
            // runs.
            GlobalScope.launch {
                var policies: List<PolicyTable>? = null
                async(Dispatchers.Default) {
                    val policyDao = SkyDatabase.getDatabase(MyApplication.applicationContext()).policyDao()
                    policies = policyDao.getMostRecentPolicies(1)
                }.await()
                holder.itemView.context.runOnUiThread {
                    // A holder recycled for another row meanwhile keeps that row's content.
                    if (holder.adapterPosition != mItems.indexOf(this@PolicySyncTimeInfo)) return@runOnUiThread
                    holder.itemView.findViewById<ImageView>(R.id.icon_profile).setImageResource(R.drawable.ic_access_time_black)
                    holder.itemView.findViewById<TextView>(R.id.title).setText(holder.itemView.context.getString(R.string.status_policy_sync_time_title))
                    holder.itemView.findViewById<LinearLayout>(R.id.icon_end).visibility = View.GONE
                    // With no stored policy, txt_primary is emptied, so a recycled view shows none
                    // of another row's text.
                    if (policies!!.isNotEmpty())
                        // createdTime is multiplied by 1000 because getDate is given milliseconds:
                        // a stored 90 becomes 90000. The format gives day/month/year followed by
                        // 24-hour time with seconds.
                        holder.itemView.findViewById<TextView>(R.id.txt_primary).setText(zenvilor.com.skymdm.common.Util.getDate(policies!![0].createdTime * 1000, "dd/MM/yyyy HH:mm:ss"))
                    else
                        holder.itemView.findViewById<TextView>(R.id.txt_primary).setText("")
                }
            }
        }
    }

    /**
     * These add calls put the rows at positions 0 to 7 in this order, and onBindViewHolder and the
     * position check in PolicySyncTimeInfo both depend on that.
     */
    init {
        mItems.add(ManagedProfileInfo())
        mItems.add(ManagedStatusInfo())
        mItems.add(DpcVersionInfo())
        mItems.add(DeviceIdInfo())
        mItems.add(GroupNameInfo())
        mItems.add(AfwAccountInfo())
        mItems.add(PolicyInfo())
        mItems.add(PolicySyncTimeInfo())
        // The listener casts the clicked view's tag to DummyContent.DummyItem, so a view tagged
        // with anything else throws ClassCastException; when mListener is null the click is
        // ignored.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as DummyContent.DummyItem
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    /**
     * Binding just hands the holder to the row object at that position; there is no check on the
     * view type because only one type exists.
     */
    override fun onBindViewHolder(holder: ViewHolder,
                                  position: Int) {
        val item = mItems[position]
        item.setup(holder)
    }

    /**
     * viewType is ignored and every holder inflates the same layout; attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_item_status_normal, parent, false)
        return NormalViewHolder(view)
    }

    /**
     * The count is the fixed number of rows added in init.
     */
    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return ItemType.ITEM_TYPE_SIMPLE.value
    }

    companion object {
        /**
         * Log tag passed to the logger in checkAppVersion.
         */
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }
}
