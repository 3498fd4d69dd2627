/*
 * Tests the status tab, which polls the backend for the call state while it is in front and shows
 * that state in its header, record and stop buttons. runningCallWithRecordButton starts a callback
 * of type norc on the backend and waits for the start header. The tests check that a call started
 * elsewhere shows up without input, and that record and stop change the call. They also check that
 * leaving and returning quickly keeps a single poll, and that answers arriving after the tab was
 * left open no dialog.
 */
package de.jallevan.app.mifid.fragments

import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.TextView
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class StatusFragmentTest : AppTest() {

    private lateinit var main: MainActivity

    private fun header() = main.findViewById<TextView>(R.id.headerText).text.toString()

    private fun statusTab(tab: Int = R.id.navigation_status) {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        idle()
    }

    private fun runningCallWithRecordButton() {
        main = mainActivity()
        serverCall("startCallback", "npos" to "1", "target" to "+49301234", "type" to "norc")
        statusTab()
        waitFor { header() == main.getString(R.string.header_tap_start) }
    }

    @Test
    fun pollsTheStatusWhileInFront() {
        main = mainActivity()
        statusTab()
        waitFor { header() == main.getString(R.string.header_tap_none) }
        assertEquals(R.drawable.tap_init, shadowOf(main.findViewById<android.widget.ImageView>(R.id.headerImage).drawable).createdFromResId)
        // The call is started on the backend only, so the header can change only through polling.
        serverCall("startCallback", "npos" to "2", "target" to "+49301234", "name" to "Eva", "type" to "fwno")
        waitFor { header() == main.getString(R.string.header_tap_start) }
        assertEquals("Eva", main.findViewById<TextView>(R.id.infoPhoneTitle).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.stopBtn).visibility)
    }

    @Test
    fun recordButtonTogglesRecordingAndStopEndsTheCall() {
        runningCallWithRecordButton()
        val record = main.findViewById<TextView>(R.id.recordBtn)
        assertEquals(main.getString(R.string.start_rec_button), record.text)
        record.performClick()
        waitFor { !record.isEnabled }
        main.reenter()
        waitFor { header() == main.getString(R.string.header_tap_running) }
        assertEquals(main.getString(R.string.stop_rec_button), record.text)
        main.findViewById<View>(R.id.stopBtn).performClick()
        waitFor { serverCall("getStatus").getJSONObject("result").getInt("isCalling") == 0 }
        main.reenter()
        waitFor { header() == main.getString(R.string.header_tap_stop) }
        assertEquals(View.GONE, record.visibility)
    }

    @Test
    fun stopAndResumeWithinThreeSecondsKeepsOnePoll() {
        main = mainActivity()
        statusTab()
        waitFor { header() == main.getString(R.string.header_tap_none) }
        main.reenter()
        val polls = { ShadowLog.getLogsForTag("de.jallevan.StatusFragment").count { it.msg == "getStatus ..." } }
        val afterResume = polls()
        // About five seconds of idling after reenter must log exactly one more getStatus, so
        // returning does not start a second polling loop beside the first.
        repeat(50) { idle(); Thread.sleep(100) }
        assertEquals(afterResume + 1, polls())
    }

    @Test
    fun answersAfterLeavingTheTabAreDropped() {
        runningCallWithRecordButton()
        // With the backend locked, the record tap and the second visit are answered only after the
        // tab was left again; fresh is the fragment of that second visit.
        val fresh = synchronized(backend) {
            main.findViewById<View>(R.id.recordBtn).performClick()
            statusTab(R.id.navigation_call)
            statusTab()
            (main.content as StatusFragment).also { statusTab(R.id.navigation_call) }
        }
        // Once its late answer has set isCalling and no dialog shows, the sleep and idle let any
        // remaining answer run; the call tab must stay in front.
        waitFor { fresh.isCalling == 2 && ShadowDialog.getShownDialogs().none { it.isShowing } }
        Thread.sleep(100)
        idle()
        assertEquals("selectNumberFM", main.content?.tag)
    }
}
