/*
 * Shows the in-house app lists as swipeable tabs. The pager's adapter is kept in the companion
 * object, so other code can refresh the pages through adapterDataChange without holding this
 * fragment.
 */
package zenvilor.com.skymdm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class InHouseAppFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
                        = inflater.inflate(R.layout.fragment_inhouse_app, container, false)


    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each new view replaces the shared adapter, so adapterDataChange always refreshes the
        // most recent pager.
        inHouseAppPageAdapter = InHouseAppPageAdapter(childFragmentManager)

        viewPager = view.findViewById(R.id.pager)
        viewPager.apply {
            adapter = inHouseAppPageAdapter
        }

        val tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager)


    }
    companion object {

        private lateinit var inHouseAppPageAdapter: InHouseAppPageAdapter

        private lateinit var viewPager: ViewPager

        /**
         * Does nothing until some view of this fragment has been created.
         */
        fun adapterDataChange() {
            if(this::inHouseAppPageAdapter.isInitialized) {
                inHouseAppPageAdapter.notifyDataSetChanged()
            }
        }
    }
}
