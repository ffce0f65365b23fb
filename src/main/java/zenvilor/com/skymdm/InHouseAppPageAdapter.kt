/*
 * Supplies the three app-list tabs. Each page is an InHouseAppRecycleFragment, and a
 * DATASET_POSITION argument tells it which list to show. notifyDataSetChanged makes the pager
 * rebuild every page, so each page is bound again to the current lists.
 */
package zenvilor.com.skymdm

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

class InHouseAppPageAdapter (fm: FragmentManager) : FragmentStatePagerAdapter(fm) {


    private val TAG = MyApplication.TAG + InHouseAppPageAdapter::class.java.simpleName + "-->{}"


    /**
     * Pages still to be reported as changed after the last notifyDataSetChanged. While it is above
     * zero, getItemPosition drops the pager's existing pages.
     */
    private var mChildCount = 0

    private val context = MyApplication.applicationContext()

    private val mTitles = arrayOf(context.getString(R.string.app_list_all)
                              ,context.getString(R.string.app_installed), context.getString(R.string.app_list_updatable))

    /**
     * The page count is the number of titles, so adding a tab means adding a title and a branch in
     * getItem.
     */
    override fun getCount(): Int {
        return mTitles.size
    }


    /**
     * Positions 0 to 2 are passed on unchanged as DATASET_POSITION. Any other position gets a
     * fragment with no arguments, which shows no list.
     */
    override fun getItem(i: Int): Fragment {
        val fragment = InHouseAppRecycleFragment()
        Log.i(TAG, "i="+i)
        when(i) {
            0-> {
                val args = Bundle()
                args.putInt("DATASET_POSITION", 0)
                fragment.arguments = args
            }
            1-> {
                val args = Bundle()
                args.putInt("DATASET_POSITION", 1)
                fragment.arguments = args
            }
            2-> {
                val args = Bundle()
                args.putInt("DATASET_POSITION", 2)
                fragment.arguments = args
            }
        }

        return fragment
    }


    /**
     * Returns POSITION_NONE for as many calls as there are pages after a refresh; for example, 3
     * pages give 3 POSITION_NONE results. Later calls fall back to the default result.
     */
    override fun getItemPosition(`object`: Any): Int {
        if (mChildCount > 0) {
            mChildCount --
            return PagerAdapter.POSITION_NONE
        }
        return super.getItemPosition(`object`)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mTitles[position].capitalize()
    }

    /**
     * The counter must be set before the base call, because that call is what queries
     * getItemPosition.
     */
    override fun notifyDataSetChanged() {
        mChildCount = count
        super.notifyDataSetChanged()
    }

}
