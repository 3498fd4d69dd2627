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

class StatusFragmentTest : AppTest() {

    private lateinit var main: MainActivity

    private fun header() = main.findViewById<TextView>(R.id.headerText).text.toString()

    private fun statusTab() {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_status
        idle()
    }

    @Test
    fun pollsTheStatusWhileInFront() {
        main = mainActivity()
        statusTab()
        waitFor { header() == main.getString(R.string.header_tap_none) }
        assertEquals(R.drawable.tap_init, shadowOf(main.findViewById<android.widget.ImageView>(R.id.headerImage).drawable).createdFromResId)
        serverCall("startCallback", "npos" to "2", "target" to "+49301234", "name" to "Eva", "type" to "fwno")
        waitFor { header() == main.getString(R.string.header_tap_start) }
        assertEquals("Eva", main.findViewById<TextView>(R.id.infoPhoneTitle).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.stopBtn).visibility)
    }

    @Test
    fun recordButtonTogglesRecordingAndStopEndsTheCall() {
        main = mainActivity()
        serverCall("startCallback", "npos" to "1", "target" to "+49301234", "type" to "norc")
        statusTab()
        waitFor { header() == main.getString(R.string.header_tap_start) }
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
}
