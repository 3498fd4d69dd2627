/*
 * Shows the call history from the local database and refreshes it from the server. When the view
 * is created, the list is filled from CallManager and wired for Enter-key search and row taps.
 * onResume then sends the highest stored cid to the server, passes each returned call to
 * CallManager.insertCallIfNeeded and reloads the list. Tapping a row opens CallFragment and clears
 * updateList, so the single onResume after that skips the server fetch. Every redraw goes through
 * updateHistoryList, which rebuilds the adapter from the database.
 */
package de.jallevan.app.mifid.fragments

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.adapters.HistoryItemAdapter
import de.jallevan.app.mifid.beans.Call
import de.jallevan.app.mifid.classes.CallManager
import de.jallevan.app.mifid.extensions.OnItemClickListener
import de.jallevan.app.mifid.extensions.addOnItemClickListener
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.extensions.hideKeyboard
import de.jallevan.app.mifid.extensions.replaceFragment
import de.jallevan.app.mifid.extensions.requireView
import de.jallevan.app.mifid.extensions.setActionBarTitle
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.AC_GET_HISTORY
import de.jallevan.app.mifid.helpers.FM_CALL
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.SUCCESS_CODE

import java.util.HashMap

private const val TAG = "de.jallevan.HistoryFrament"

class HistoryFragment : Fragment() {
    companion object {
        fun newInstance(): HistoryFragment = HistoryFragment()
    }

    /**
     * Throws ClassCastException on first use if the host is not MainActivity.
     */
    private val mainActivity by lazy { activity as MainActivity }
    /**
     * Cleared by a row tap and set again in onResume, so only the resume right after a tap skips
     * the server fetch.
     */
    private var updateList = true

    // region Base lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.setActionBarTitle(R.string.fm_title_history)
        // mark the history item in the bottom navigation as selected
        mainActivity.findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(1).setChecked(true)
        // Only the Enter key-up starts a search; the key-down and all other keys return false, so
        // the EditText still handles them.
        view.findViewById<EditText>(R.id.searchEditText).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // If the event is a key-up event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_UP) {
                    // Perform action on key press
                    mainActivity.hideKeyboard(requireView().findViewById<EditText>(R.id.searchEditText))
                    // The typed text becomes the search term for rebuilding the list from the
                    // database.
                    updateHistoryList(requireView().findViewById<EditText>(R.id.searchEditText).text.toString())

                    return true
                }
                return false
            }
        })


        val historyList = view.findViewById<RecyclerView>(R.id.histroyList)
        historyList.layoutManager = LinearLayoutManager(historyList.context)
        val divider = DividerItemDecoration(historyList.context, DividerItemDecoration.VERTICAL)
        // The custom divider is applied only if the drawable resolves; otherwise the decoration
        // keeps its default divider.
        ContextCompat.getDrawable(historyList.context, R.drawable.list_divider)?.let {
            divider.setDrawable(it)
        }
        historyList.addItemDecoration(divider)

        historyList.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                // Set before navigating, so the onResume on return keeps the local list instead of
                // fetching from the server.
                updateList = false
                val adapter = historyList.adapter as HistoryItemAdapter
                val item = adapter.getCallItem(position)
                mainActivity.replaceFragment(
                    CallFragment.newInstance(
                        item.phone,
                        item.name,
                        item.cid
                    ), R.id.content, FM_CALL, true
                )

            }
        })
        // The first draw uses only the database; the server refresh follows in onResume.
        updateHistoryList()

    }

    override fun onResume() {
        super.onResume()
        if (updateList) getHistoryFromServer()
        updateList = true
    }

    // endregion

    // region Networking
    private fun getHistoryFromServer() {
        val params = HashMap<String, String>()
        // The largest cid from CallManager is sent as a string, for example 42 becomes cid=42.
        params["cid"] = CallManager.getMaxCid().toString()

        mainActivity.apiRequest {
            action = AC_GET_HISTORY
            // we can pass parameters to be sent to the server
            this.params = params

            showLoading = false
            useRetry = false

            onSuccess { callResponse ->
                if (callResponse.getInt("error") == SUCCESS_CODE) {
                    val results = callResponse.getJSONArray("result")
                    MLog.logInfo(TAG, "count: " + results.length())
                    // For an empty result array the range is 0..-1, so no call is inserted, but
                    // the list is still reloaded.
                    for (i in 0..(results.length() - 1)) {
                        val callObj = results.getJSONObject(i)
                        val call = Call.fromJSON(callObj)
                        MLog.logInfo(TAG, "call: " + call)
                        CallManager.insertCallIfNeeded(call)

                    }
                    // Reloads with no search term, so text typed earlier in the search field is
                    // not applied again.
                    updateHistoryList()

                } else {
                    // server returned an error
                    mainActivity.showError(callResponse.getString("description"))
                }
            }
        }.startCall()
    }
    // endregion
    private fun updateHistoryList(search: String = "") {
        MLog.logInfo(TAG, "updateHistoryList search=" + search)
        // Skipped when the view has already been destroyed by the time a server response arrives.
        if (view?.findViewById<RecyclerView>(R.id.histroyList) != null) {
            // requireView cannot throw here, since the check above already found the view.
            val historyList = requireView().findViewById<RecyclerView>(R.id.histroyList)
            // Each refresh builds a new adapter from the database rows that match search, and
            // setting it on the list makes the RecyclerView redraw.
            val adapter = HistoryItemAdapter(CallManager.getHistoryListFromDB(search))
            adapter.notifyDataSetChanged()
            historyList.adapter = adapter
        }
    }
}
