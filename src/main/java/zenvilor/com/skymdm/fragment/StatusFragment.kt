/*
 * Shows a status list in a RecyclerView and redraws the whole list whenever a watched Config.info
 * property changes or the policy work chain ends well. Property observers are registered in
 * onAttach and onActivityCreated, the policy-work observer in onActivityCreated, and the list
 * itself is built in onCreateView. All observers use the fragment's own lifecycle, so they only
 * deliver once the fragment is started, after the view exists.
 */
package zenvilor.com.skymdm.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.chibatching.kotpref.livedata.asLiveData

import zenvilor.com.skymdm.MainViewModel
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.dummy.DummyContent.DummyItem
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker
import zenvilor.com.skymdm.skyserver.workers.UploadApplyPolicyResultWorker
import zenvilor.com.skymdm.skyserver.workers.WorkerHelper

/**
 * A fragment representing a list of Items.
 */
class StatusFragment : Fragment() {
    companion object {
        /**
         * Inside the companion, this is the companion object, so simpleName names the companion
         * class rather than the fragment.
         */
        private val TAG = MyApplication.TAG + this::class.java.simpleName + "-->{}"

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * The column count travels in the arguments Bundle, which onCreate reads back.
         */
        fun newInstance(columnCount: Int) =
                StatusFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }

    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    private val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Clears records of finished work, so the observer below sees mostly the current chain
        // rather than old outcomes.
        WorkManager.getInstance().pruneWork()

        // Receives every WorkInfo enqueued under this unique name each time any of their states
        // changes.
        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(GetPolicyWorker.UNIQUE_WORK_NAME).observe(this, ObserverGetPolicyResult())

        Config.info.asLiveData(Config.info::groupName).observe(this) {
            (this.view as RecyclerView).adapter?.notifyDataSetChanged()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered before the view exists; LiveData waits for the started state, so view is set
        // by the time this runs.
        Config.info.asLiveData(Config.info::afwAccountId).observe(this) {
            Util.getlogger().debug(TAG, "afwAccountId changed: ${Config.info.afwAccountId}")
            (this.view as RecyclerView).adapter?.notifyDataSetChanged()
        }

        Config.info.asLiveData(Config.info::deviceStatus).observe(this) {
            Util.getlogger().debug(TAG, "deviceStatus changed: ${Config.info.deviceStatus}")
            (this.view as RecyclerView).adapter?.notifyDataSetChanged()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments columnCount stays 1; a Bundle lacking the key yields 0.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_status_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                // For example, 3 gives a three-column grid, while 0 or 1 gives a single vertical
                // list.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                adapter = StatusRecyclerViewAdapter(listener)
            }
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the listener keeps the fragment from holding the host after detach.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Callback for interactions with items in this list.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: DummyItem?)
    }

    inner class ObserverGetPolicyResult : Observer<List<WorkInfo>> {
        /**
         * A failure of any work in the chain takes precedence; success needs the upload work
         * SUCCEEDED and the apply work's error code equal to 1.
         */
        override fun onChanged(statusList: List<WorkInfo>?) {
            if (statusList == null) return
            // Works are told apart by tags holding the worker class name, which WorkManager adds
            // to each request it builds.
            val uploadWorkInfo = statusList.firstOrNull {
                it.tags.contains(UploadApplyPolicyResultWorker::class.java.name)
            }
            val applyPolicyInfo = statusList.firstOrNull {
                it.tags.contains(ApplyPolicyWorker::class.java.name)
            }
            if (statusList.any { it.state == WorkInfo.State.FAILED }) {
                Util.getlogger().debug(TAG, "ObserverGetPolicyResult error 1")
            } else if (uploadWorkInfo?.state == WorkInfo.State.SUCCEEDED) {
                // If the apply work or its key is missing, the value is null or -1, not 1, so this
                // falls to error 2. While the upload work has not yet succeeded, nothing is
                // logged.
                if (applyPolicyInfo?.outputData?.getInt(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1) == 1) {
                    Util.getlogger().debug(TAG, "ObserverGetPolicyResult.success()")
                    (this@StatusFragment.view as RecyclerView).adapter?.notifyDataSetChanged()
                } else {
                    Util.getlogger().debug(TAG, "ObserverGetPolicyResult error 2")
                }
            }

        }
    }

}
