/*
 * Shows an intro tour of two page layouts in a ViewPager, with one indicator dot per page beneath
 * it. A factory stores the showIntro flag in the arguments, and onCreate reads it back.
 * onViewCreated uses the flag to choose between a skip button that leads to MainActivity and a
 * hidden skip button with an empty action bar title. Page changes go from the pager listener into
 * setCurrentDot, which keeps exactly one dot enabled and records it in currentIndex.
 */
package de.jallevan.app.mifid.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.extensions.setActionBarTitle
import de.jallevan.app.mifid.helpers.MLog

import kotlinx.android.synthetic.main.fragment_tour.view.*

import org.jetbrains.anko.intentFor

private const val ARG_PARAM1 = "showIntro"
private const val TAG = "de.jallevan.TourFragment"

class TourFragment : Fragment() {
    /**
     * Casts the host on first use and caches it, so the host must be an AppCompatActivity or the
     * cast throws.
     */
    private val appCompatActivity by lazy { activity as AppCompatActivity }

    var showIntro: Boolean = false
    var dots = mutableListOf<ImageView>()
    var dotCount = 0
    var currentIndex = 0

    companion object {
        /**
         * Keeping the flag in arguments lets it survive the system re-creating the fragment,
         * because onCreate reads it back from there.
         */
        fun newInstance(showIntro: Boolean) =
            TourFragment().apply {
                MLog.logInfo(TAG, "newInstance showIntro: $showIntro")
                arguments = Bundle().apply {
                    putBoolean(ARG_PARAM1, showIntro)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, showIntro keeps its default of false.
        arguments?.let {
            showIntro = it.getBoolean(ARG_PARAM1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tour, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (showIntro) {
            this.view!!.skipIntro.setOnClickListener {
                MLog.logInfo(TAG, "click skipintro ...")
                // Without a current user, the click only logs and the tour stays open.
                if( UserManager.getCurrentUser() != null) {
                    appCompatActivity.startActivity(requireActivity().intentFor<MainActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    appCompatActivity.finish()
                }
            }
        } else {
            appCompatActivity.setActionBarTitle(R.string.fm_title_empty, true)
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            this.view!!.skipIntro.visibility = View.INVISIBLE
        }

        // Each page is inflated once with no parent, and the adapter hands out these same View
        // objects.
        val list = listOf<View>(
            layoutInflater.inflate(R.layout.layout_tour1, null),
            layoutInflater.inflate(R.layout.layout_tour2, null)
        )
        this.view!!.pageList.adapter = MyTourAdapter(list)
        this.view!!.pageList.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                setCurrentDot(position)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        dotCount = list.size
        // The fragment and its fields outlive its view, so dots from an earlier view are dropped
        // before one dot per page is added.
        dots.clear()
        for (i in 0 until dotCount) {
            val dot = ImageView(context)
            dot.setBackgroundResource(R.drawable.dot_background)
            dot.isEnabled = false
            val llp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            llp.setMargins(6, 0, 6, 0)
            dot.layoutParams = llp
            this.view!!.pageIndicator.addView(dot)
            dots.add(dot)
        }
        // This needs at least one page, and it starts with the first dot active to match the
        // pager's first page.
        dots[0].isEnabled = true
        currentIndex = 0
    }

    private fun setCurrentDot(position: Int) {
        // Out-of-range or unchanged positions are ignored. For example, swiping from page 0 to
        // page 1 enables dots[1], disables dots[0] and sets currentIndex to 1.
        if(position < 0 || position > dotCount-1 || currentIndex == position) {
            return
        }
        dots[position].isEnabled = true
        dots[currentIndex].isEnabled = false
        currentIndex = position
    }

    /**
     * instantiateItem attaches the list's own View and returns it as the key. isViewFromObject
     * therefore compares by identity, and destroyItem detaches that same view.
     */
    inner class MyTourAdapter(val list: List<View>) : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj as View
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = list[position]
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(list[position])
        }
    }
}
