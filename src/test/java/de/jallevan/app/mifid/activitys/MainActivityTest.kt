/*
 * Tests MainActivity reached through a real login via AppTest.mainActivity. It checks the bottom
 * navigation, the back handling of screens pushed over a tab, and the payment check that runs on
 * resume. Fragments are identified by their tags through AppTest.content, which idles the looper
 * first so pending transactions have run.
 */
package de.jallevan.app.mifid.activitys

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.support.design.widget.BottomNavigationView
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun bottomNavigationSwitchesTabs() {
        val main = mainActivity()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        // Each title can match more than one view in the navigation, so only the visible one is
        // kept per tab, and single fails unless there is exactly one.
        val labels = listOf(R.string.fm_title_call, R.string.fm_title_history, R.string.fm_title_status, R.string.fm_title_setting).map { title ->
            ArrayList<View>().also { navigation.findViewsWithText(it, main.getString(title), View.FIND_VIEWS_WITH_TEXT) }
                .single { it.visibility == View.VISIBLE } as TextView
        }
        // The selected first tab must differ in color from the others, and every label must keep a
        // contrast ratio above 3 against white.
        assertNotEquals(labels[0].currentTextColor, labels[1].currentTextColor)
        labels.forEach { assertTrue(ColorUtils.calculateContrast(it.currentTextColor, Color.WHITE) > 3) }
        // One call started and then stopped on the server gives the history list exactly one entry
        // to wait for.
        val cid = serverCall("startCallback", "npos" to "1", "target" to "+49301", "type" to "fwno").getJSONObject("result").getString("cid")
        serverCall("stopCall", "cid" to cid)
        navigation.selectedItemId = R.id.navigation_history
        assertEquals("historyFM", main.content?.tag)
        waitFor { main.findViewById<RecyclerView>(R.id.histroyList).adapter?.itemCount == 1 }
        navigation.selectedItemId = R.id.navigation_setting
        assertEquals("settingFM", main.content?.tag)
        navigation.selectedItemId = R.id.navigation_call
        assertEquals("selectNumberFM", main.content?.tag)
    }

    @Test
    fun backArrowAndBackPopPushedScreens() {
        val main = mainActivity()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_setting
        idle()
        main.findViewById<View>(R.id.telContainer).performClick()
        assertEquals("settingNumberFM", main.content?.tag)
        main.findViewById<View>(R.id.backArrowImage).performClick()
        assertEquals("settingFM", main.content?.tag)
        main.findViewById<View>(R.id.infoContainer).performClick()
        assertEquals("tourFM", main.content?.tag)
        // Opened from settings, the tour hides its skip button and shows the back arrow instead,
        // unlike the TourActivity shown after the first login.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.skipIntro).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.backArrowImage).visibility)
        main.onBackPressed()
        assertEquals("settingFM", main.content?.tag)
    }

    @Test
    fun paymentCheckOnResumeIsSkippedOnceAfterContactPick() {
        val main = mainActivity()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        main.findViewById<View>(R.id.contactBtn).performClick()
        assertEquals(android.content.Intent.ACTION_PICK, shadowOf(main).nextStartedActivity.action)
        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // With the network gone, the first resume after the contact picker must skip the check, so
        // nothing is started. The second resume runs the check, finds no network, opens the error
        // screen and finishes.
        main.reenter()
        assertNull(shadowOf(main).nextStartedActivity)
        main.reenter()
        assertEquals(ErrorActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }
}
