/*
 * Shows one of InHouseAppActivity's three app lists in a four-column grid. onCreateView inflates
 * the view and gives the RecyclerView its layout manager. onViewCreated then reads the
 * DATASET_POSITION argument and binds an AppAdapter over the matching list, so the RecyclerView
 * must be assigned before that call.
 */
package zenvilor.com.skymdm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class InHouseAppRecycleFragment : Fragment() {


    companion object {
        private const val SPAN_COUNT = 4
        private const val TAG = "RecyclerViewFragment"
    }

    /**
     * onViewCreated sets the adapter on the view assigned by onCreateView.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced by a new grid on each onCreateView.
     */
    private lateinit var layoutManager: RecyclerView.LayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.recycle_applist_view, container, false)

        rootView.tag = TAG

        var scrollPosition = 0

        recyclerView = rootView.findViewById(R.id.recyclerView)
        // The view has just been inflated, so any layout manager here came from the layout file.
        // Without one, scrollPosition stays 0. GridLayoutManager is a LinearLayoutManager, so the
        // cast accepts a grid.
        if(recyclerView.layoutManager != null) {
            val lm = recyclerView.layoutManager as LinearLayoutManager
            scrollPosition = lm.findFirstCompletelyVisibleItemPosition()
        }
        // SPAN_COUNT sets the column count: 4 items per row.
        layoutManager = GridLayoutManager(activity, SPAN_COUNT)
        recyclerView.layoutManager = layoutManager

        recyclerView.scrollToPosition(scrollPosition)



        return rootView
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no argument, or a value other than 0 to 2, no adapter is set and the grid stays
        // empty.
        arguments?.takeIf { it.containsKey("DATASET_POSITION")}?.apply {
            when(this.getInt("DATASET_POSITION")) {
                0 -> {
                    recyclerView.adapter = AppAdapter(InHouseAppActivity.allAppList)
                }
                1 -> {
                    recyclerView.adapter = AppAdapter(InHouseAppActivity.installedAppList)
                }
                2 -> {
                    recyclerView.adapter = AppAdapter(InHouseAppActivity.updateAppList)
                }
            }
        }

    }
}
