package zenvilor.com.skymdm

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import kotlin.concurrent.thread

import zenvilor.com.skymdm.common.Util

class RequestPermissonAdapter(private val activity:RequestPermissonActivity,private val dataSet : ArrayList<RequestPermissonActivity.PermissionObject>) :
    RecyclerView.Adapter<RequestPermissonAdapter.ViewHolder>() {

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder)
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView
        val tvDescription : TextView
        val cbButton: CheckBox
        val rlListView: RelativeLayout

        init {
            tvTitle = v.findViewById(R.id.tv_title)
            tvDescription = v.findViewById(R.id.tv_description)
            cbButton = v.findViewById(R.id.cb_button)
            rlListView = v.findViewById(R.id.rl_listView)
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.permission_list_item, viewGroup, false)

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        Log.d(TAG, "Element $position set.")

        // Get element from your data set at this position and replace the
        // contents of the view with that element
        viewHolder.tvTitle.text = dataSet[position].name
        viewHolder.tvDescription.text = dataSet[position].description
        viewHolder.cbButton.isChecked = dataSet[position].enable

        // Acts only while the box is unchecked; once checked, a click just logs. The box is ticked
        // and stored in dataSet before the settings check has any result.
        viewHolder.rlListView.setOnClickListener {
            if (!viewHolder.cbButton.isChecked){
                // checkHighAccuracySetting blocks its caller, so it runs off the main thread.
                thread {
                    RequestPermissonActivity.checkHighAccuracySetting(activity)
                }
                viewHolder.cbButton.toggle()
                // Keeps the row's state in dataSet so a later rebind shows the same check state.
                dataSet[position].enable=viewHolder.cbButton.isChecked
            }
            Util.getlogger().info(TAG, "Element $position clicked. is ${viewHolder.cbButton.isChecked}")
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = dataSet.size

    companion object {
        private val TAG = MyApplication.TAG + "RequestPermissonAdapter-->{}"
    }
}
