/*
 * Tests the history tab, which asks the server for calls above the highest stored cid, saves them
 * and lists them newest first. The history helper creates two ended server calls and stores cid 1
 * locally with a recording, so the tab must add cid 2 and keep the local recording data. Other
 * tests search with Enter, open a row on the call screen, and check that a fetch answered after
 * leaving the tab is still saved.
 */
package de.jallevan.app.mifid.fragments

import android.graphics.drawable.ColorDrawable
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.adapters.HistoryItemAdapter
import de.jallevan.app.mifid.beans.Call
import de.jallevan.app.mifid.classes.CallManager
import de.jallevan.app.mifid.classes.UserManager
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryFragmentTest : AppTest() {

    private lateinit var main: MainActivity
    /**
     * Looked up again on each use, since main is set per test.
     */
    private val list get() = main.findViewById<RecyclerView>(R.id.histroyList)

    /**
     * Positions are those of the RecyclerView's laid-out children, row 0 being the top one.
     */
    private fun row(position: Int, id: Int) = list.getChildAt(position).findViewById<TextView>(id).text.toString()

    /** cid 1 is stored already, with a recording; the server has cid 1 and cid 2, both ended. */
    private fun history() {
        main = mainActivity()
        for (type in listOf("fwrc", "fwno")) {
            val cid = serverCall("startCallback", "npos" to "1", "target" to "+4930$type", "type" to type).getJSONObject("result").getString("cid")
            serverCall("stopCall", "cid" to cid)
        }
        CallManager.insertCall(Call().apply { cid = 1; userId = UserManager.getCurrentUserId()!!; phone = "+4930fwrc"; name = "Anna"; type = "fwrc"; recDuration = 125; startDate = 1699963200 })
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        waitFor { list.adapter?.itemCount == 2 }
    }

    @Test
    fun fetchesCallsSinceTheHighestStoredCidSavesAndListsThem() {
        history()
        assertEquals(2, CallManager.getMaxCid())
        // The stored recording length of cid 1 stays 125 s after the fetch.
        assertEquals(125, CallManager.getCallRecWithCid(1)!!.recDuration)
        // Row 0 is cid 2: it has no name, so the placeholder name and its number show, with the
        // label for type fwno and zero duration.
        assertEquals(listOf("Unbekannt", "+4930fwno", "Rückruf, Aufzeichnung auf Wunsch", "00:00"),
            listOf(R.id.nameTextView, R.id.numberTextView, R.id.typeTextView, R.id.durationTextView).map { row(0, it) })
        // The newest row gets the select background, and its red point stays hidden because it has
        // no recording.
        assertEquals(ContextCompat.getColor(main, R.color.selectContainerBgColor), (list.getChildAt(0).background as ColorDrawable).color)
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.redPoint).visibility)
        // Row 1 is the local cid 1, whose 125 s show as 02:05 (2 × 60 + 5) and whose recording
        // shows the red point.
        assertEquals(listOf("Anna", "Immer aufzeichnen", "02:05"), listOf(R.id.nameTextView, R.id.typeTextView, R.id.durationTextView).map { row(1, it) })
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.redPoint).visibility)
    }

    @Test
    fun enterSearchesByNameOrNumber() {
        history()
        val search = main.findViewById<EditText>(R.id.searchEditText)
        search.setText("ann")
        // The search runs on the Enter key-up; "ann" finds Anna regardless of case, and "fwno"
        // finds cid 2 by its number.
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf(1), (list.adapter as HistoryItemAdapter).list.map { it.cid })
        search.setText("fwno")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf(2), (list.adapter as HistoryItemAdapter).list.map { it.cid })
    }

    @Test
    fun tappedRowOpensItsCallWithDateTypeAndDurations() {
        history()
        list.getChildAt(1).performClick()
        assertEquals("callFM", main.content?.tag)
        val text = { id: Int -> main.findViewById<TextView>(id).text.toString() }
        assertEquals("Anna", text(R.id.phoneTitleTextView))
        assertEquals("Immer aufzeichnen", text(R.id.historyTypeTextView))
        // The detail view splits the two lengths: the call itself lasted 0 s and the recording 125
        // s. The date comes from startDate read as Unix seconds.
        assertEquals("00:00 Min.", text(R.id.historyDurTextView))
        assertEquals("02:05 Min. aufgezeichnet", text(R.id.historyRecDurTextView))
        assertEquals("14.11.2023", text(R.id.historyDateTextView))
        waitFor { main.findViewById<View>(R.id.normalContainer).visibility == View.VISIBLE }
    }

    @Test
    fun answerAfterLeavingTheTabIsStillSaved() {
        main = mainActivity()
        val cid = serverCall("startCallback", "npos" to "1", "target" to "+4930", "type" to "fwrc").getJSONObject("result").getString("cid")
        serverCall("stopCall", "cid" to cid)
        // With the backend locked, the tab is left before the fetch is answered; the answer must
        // still be stored, raising the highest cid to 1, while the screen stays on number
        // selection.
        synchronized(backend) {
            main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
            idle()
            main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_call
            idle()
        }
        waitFor { CallManager.getMaxCid() == 1 }
        assertEquals("selectNumberFM", main.content?.tag)
    }
}
