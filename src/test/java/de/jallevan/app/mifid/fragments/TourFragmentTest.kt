/*
 * Tests the tour shown after login: its pager has two pages and only the dot of the current page
 * is enabled. The skip button opens MainActivity.
 */
package de.jallevan.app.mifid.fragments

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.activitys.TourActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class TourFragmentTest : AppTest() {

    @Test
    fun dotsFollowThePagesAndSkipOpensMain() {
        logIn()
        waitFor(::started)
        val tour = follow(TourActivity::class.java)
        val pager = tour.findViewById<ViewPager>(R.id.pageList)
        val dots = tour.findViewById<LinearLayout>(R.id.pageIndicator)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(listOf(true, false), (0 until dots.childCount).map { dots.getChildAt(it).isEnabled })
        // Setting the page in code is enough to move the enabled dot.
        pager.currentItem = 1
        assertEquals(listOf(false, true), (0 until dots.childCount).map { dots.getChildAt(it).isEnabled })
        tour.findViewById<View>(R.id.skipIntro).performClick()
        follow(MainActivity::class.java)
    }
}
