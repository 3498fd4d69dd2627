/*
 * Drives the call screen from a typed number: after next is tapped, the screen asks the backend to
 * start the call and fills its dial-in and callback rows from the answer. The tests cover the
 * permission step before dialing, a callback tap leading to the status screen, and a server error
 * shown as an alert. They also cover an answer that arrives after the user went back, which must
 * not change the screen.
 */
package de.jallevan.app.mifid.fragments

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.extensions.backToPreviewFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CallFragmentTest : AppTest() {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Types a number and taps next, which opens the call screen; a test may pass in an activity it
     * has prepared first.
     */
    private fun callScreen(main: MainActivity = mainActivity()): MainActivity {
        main.type(R.id.phoneNumberEditView, "+49301234")
        main.findViewById<View>(R.id.nextBtn).performClick()
        return main
    }

    /**
     * The normal row only turns visible once the start answer has filled the rows.
     */
    private fun MainActivity.waitForRows() = waitFor { findViewById<View>(R.id.normalContainer).visibility == View.VISIBLE }

    @Test
    fun startCallFillsDialInRowsAndCallbackRowsForTheActiveNumber() {
        val main = callScreen()
        main.waitForRows()
        assertEquals(listOf("+4980010002", "+4980010003", "+4980010001"), listOf(R.id.normalCallNumber, R.id.selectCallNumber, R.id.spontanCallNumber).map { main.text(it) })
        // All three callback rows show the same number, the user's active one.
        assertEquals(List(3) { "+4930111111" }, listOf(R.id.normalCallbackNumber, R.id.selectCallbackNumber, R.id.spontanCallbackNumber).map { main.text(it) })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.spontanCallbackContainer).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.historyContainer).visibility)
    }

    @Test
    fun dialInRowAsksForCallPermissionThenDials() {
        val main = callScreen()
        main.waitForRows()
        main.findViewById<View>(R.id.selectContainer).performClick()
        // Without the permission, the first tap only asks for CALL_PHONE; after the grant, the
        // second tap dials the selected row's number.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        main.findViewById<View>(R.id.selectContainer).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals(Uri.parse("tel:+4980010003"), dial.data)
        assertFalse(MainActivity.doUserUpdate)
    }

    @Test
    fun callbackRowStartsTheCallbackAndOpensStatus() {
        val main = callScreen()
        main.waitForRows()
        main.findViewById<View>(R.id.normalCallbackContainer).performClick()
        waitFor { main.content?.tag == "statusFM" }
        waitFor { main.text(R.id.headerText) == main.getString(R.string.header_tap_running) }
        assertEquals("+49301234", main.text(R.id.infoPhoneNumber))
    }

    @Test
    fun serverErrorShowsAlertAndCancelGoesBack() {
        val main = mainActivity()
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"error": 5, "description": "Ziel gesperrt."}"""))
        // Points the app's API base at the mock server, so startCall gets the queued error body.
        System.setProperty("mifid.api", server.url("/").toString().trimEnd('/'))
        callScreen(main)
        val alert = waitForDialog()
        assertEquals("Ziel gesperrt.", alert.message)
        assertEquals("/service/app.php/startCall", server.takeRequest().path)
        // Cancelling the alert leaves the call screen and goes back to number selection.
        alert.cancel()
        idle()
        assertEquals("selectNumberFM", main.content?.tag)
        server.shutdown()
    }

    @Test
    fun answerAfterGoingBackIsDropped() {
        val main = mainActivity()
        // Holding the backend lock keeps the start answer back until the user has already gone
        // back.
        synchronized(backend) {
            callScreen(main)
            assertEquals("callFM", main.content?.tag)
            main.backToPreviewFragment()
            idle()
        }
        // Once no dialog shows, a short sleep and idle let the late answer run; the screen must
        // still be the select screen.
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
        Thread.sleep(100)
        idle()
        assertEquals("selectNumberFM", main.content?.tag)
    }
}
