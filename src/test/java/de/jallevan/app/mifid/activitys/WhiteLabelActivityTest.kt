package de.jallevan.app.mifid.activitys

import android.view.View
import android.widget.Spinner
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class WhiteLabelActivityTest : AppTest() {

    private fun choice(login: String): WhiteLabelActivity {
        logIn(login, "${login}123")
        waitFor(::started)
        return follow(WhiteLabelActivity::class.java)
    }

    @Test
    fun oneEmailOffersItsLabelsAndLogsInWithTheChosenOne() {
        val activity = choice("partner")
        // The password must not appear in any log message.
        assertTrue(ShadowLog.getLogs().none { "partner123" in it.msg })
        val spinner = activity.findViewById<Spinner>(R.id.whiteLabelName)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emailEditText).visibility)
        assertEquals(listOf("Bank Nord", "Bank Süd"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1)
        activity.findViewById<View>(R.id.nextBtn).performClick()
        waitFor(::started)
        follow(TourActivity::class.java)
        assertEquals(3, Preferences.wl)
        assertEquals("Bank Süd", Preferences.wlName)
        assertEquals("+4989111111", UserManager.getCurrentUser()!!.number1)
    }

    @Test
    fun severalEmailsAskForOneAndItsSingleLabelLogsInDirectly() {
        val activity = choice("multi")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.whiteLabelName).visibility)
        // The spaces around the address are entered on purpose, and the match still succeeds, so
        // the entry is trimmed before it is compared.
        activity.type(R.id.emailEditText, " ben@example.com ")
        activity.findViewById<View>(R.id.nextBtn).performClick()
        waitFor(::started)
        follow(TourActivity::class.java)
        assertEquals(4, Preferences.wl)
        assertEquals("Bank West", Preferences.wlName)
    }

    @Test
    fun unknownEmailShowsError() {
        val activity = choice("multi")
        activity.type(R.id.emailEditText, "nobody@example.com")
        activity.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(activity.getString(R.string.invalid_email), ShadowDialog.getLatestDialog().message)
        // The unknown address leaves the default -1 in place.
        assertEquals(-1, Preferences.wl)
    }
}
