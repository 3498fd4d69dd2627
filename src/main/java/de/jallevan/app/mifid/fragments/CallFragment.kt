/*
 * Shows one phone target (number and title) with the direct-dial and callback numbers fetched from
 * the server, plus an optional entry for an earlier call. onCreate reads the arguments,
 * onViewCreated fills the static views and wires the row clicks, and onResume sends AC_START_CALL
 * so that setPhones can show or hide each direct and callback row. Tapping a direct row dials the
 * number shown in that row once CALL_PHONE is granted. Tapping a callback row posts
 * AC_START_CALLBACK and opens StatusFragment on success. The doUpdate flag, shared by callNumber
 * and onResume, skips the server fetch once when the user comes back from a call this fragment
 * started.
 */
package de.jallevan.app.mifid.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.classes.CallManager
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.extensions.backToPreviewFragment
import de.jallevan.app.mifid.extensions.containsOnly
import de.jallevan.app.mifid.extensions.isPermissionGranted
import de.jallevan.app.mifid.extensions.replaceFragment
import de.jallevan.app.mifid.extensions.requestPermission
import de.jallevan.app.mifid.extensions.setActionBarTitle
import de.jallevan.app.mifid.extensions.shouldShowPermissionRationale
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.AC_START_CALL
import de.jallevan.app.mifid.helpers.AC_START_CALLBACK
import de.jallevan.app.mifid.helpers.CALL_TYPE_ALL
import de.jallevan.app.mifid.helpers.CALL_TYPE_ALWAYS
import de.jallevan.app.mifid.helpers.CALL_TYPE_ONDEMAND
import de.jallevan.app.mifid.helpers.CALL_TYPE_SPONTAN
import de.jallevan.app.mifid.helpers.FM_STATUS
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.SUCCESS_CODE
import de.jallevan.app.mifid.helpers.secondsToMins

import org.jetbrains.anko.alert
import org.jetbrains.anko.support.v4.makeCall
import org.json.JSONObject

private const val TAG = "de.jallevan.CallFragment"

/**
 * These Bundle keys must match between newInstance, which writes them, and onCreate, which reads
 * them.
 */
private const val ARG_PARAM1 = "phoneNumber"
private const val ARG_PARAM2 = "phoneTitle"
private const val ARG_PARAM3 = "cidId"

class CallFragment : Fragment() {

    /**
     * Stays false until setPhones handles a successful reply, so callNumber ignores taps made
     * before the numbers arrive.
     */
    private var canMakeCall = false

    /**
     * Zero means there is no call record to show, and setHistory then hides the history block.
     */
    private var cid = 0
    private var phoneNumber = ""
    private var phoneTitle = ""

    private val mainActivity: MainActivity by lazy {
        activity as MainActivity
    }

    /**
     * callNumber sets this to false just before dialing, so the onResume that runs on return skips
     * the refetch; onResume then sets it back to true.
     */
    private var doUpdate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing string argument becomes the literal text "null" here, because Kotlin's
        // toString on a null value returns "null".
        arguments?.let {
            phoneNumber = it.getString(ARG_PARAM1).toString()
            phoneTitle = it.getString(ARG_PARAM2).toString()
            cid = it.getInt(ARG_PARAM3)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_call, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity.setActionBarTitle(R.string.fm_title_call, true)
        mainActivity.findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(0).isChecked = true

        view.findViewById<TextView>(R.id.phoneNumberTextView).text = phoneNumber
        // An empty title is shown as the localized "unknown" text instead of a blank line.
        view.findViewById<TextView>(R.id.phoneTitleTextView).text = if (phoneTitle == "") mainActivity.getString(R.string.unknown) else phoneTitle
        // Each direct row dials whatever its own number TextView holds when tapped; setPhones
        // fills that text, and callNumber ignores it while it is still empty.
        view.findViewById<RelativeLayout>(R.id.normalContainer).setOnClickListener {
            callNumber(view.findViewById<TextView>(R.id.normalCallNumber).text.toString())
        }
        view.findViewById<RelativeLayout>(R.id.selectContainer).setOnClickListener {
            callNumber(view.findViewById<TextView>(R.id.selectCallNumber).text.toString())
        }
        view.findViewById<RelativeLayout>(R.id.spontanContainer).setOnClickListener {
            callNumber(view.findViewById<TextView>(R.id.spontanCallNumber).text.toString())
        }
        // Callback rows send only a call type; the number to call back comes from the user's
        // active slot in clickCallBackType.
        view.findViewById<RelativeLayout>(R.id.normalCallbackContainer).setOnClickListener {
            clickCallBackType(CALL_TYPE_ALWAYS)
        }
        view.findViewById<RelativeLayout>(R.id.selectCallbackContainer).setOnClickListener {
            clickCallBackType(CALL_TYPE_ONDEMAND)
        }
        view.findViewById<RelativeLayout>(R.id.spontanCallbackContainer).setOnClickListener {
            clickCallBackType(CALL_TYPE_SPONTAN)
        }

        // It is safe to call here because the fragment's view is already set when onViewCreated
        // runs, and setHistory relies on that with view!!.
        setHistory()

    }

    /**
     * Sends the active slot, the target and its name with the chosen type. An error code shows the
     * server's description, while success replaces the content with StatusFragment and keeps this
     * fragment on the back stack. No failure handler is set here.
     */
    private fun clickCallBackType(type: String) {
        val parameter = HashMap<String, String>()
        // With no current user this becomes the text "null" rather than a slot number.
        parameter["npos"] = UserManager.getCurrentUser()?.activeNumber.toString()
        parameter["target"] = phoneNumber
        parameter["name"] = phoneTitle
        parameter["type"] = type

        mainActivity.apiRequest {
            action = AC_START_CALLBACK
            params = parameter

            onSuccess {

                if (it.getInt("error") == SUCCESS_CODE) {
                    mainActivity.replaceFragment(StatusFragment.newInstance(), R.id.content, FM_STATUS, true)
                } else {
                    val errorText = it.getString("description")
                    mainActivity.showError(errorText)
                }
            }
        }.startCall()
    }

    private fun callNumber(number: String) {

        // Without permission it only asks for it and returns, so the user has to tap the row again
        // after granting.
        if (!mainActivity.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
            mainActivity.requestPermission(Manifest.permission.CALL_PHONE, MainActivity.REQUEST_CALL_PERMISSION)
            return
        }

        if (canMakeCall && number != "") {
            MLog.logInfo(TAG, "call number: $number")
            // Both update flags are cleared before the dialer opens, so returning from the call
            // does not trigger a fresh server request.
            MainActivity.doUserUpdate = false
            doUpdate = false
            makeCall(number)
        }
    }

    /**
     * Only the CALL_PHONE request code is handled. A grant is only logged and does not place the
     * call. A denial shows an alert only when the rationale check is false, which the log treats
     * as "don't ask again"; a plain denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // request code used for the CALL_PHONE permission in callNumber
            MainActivity.REQUEST_CALL_PERMISSION -> {
                if (grantResults.containsOnly(PackageManager.PERMISSION_GRANTED)) {
                    MLog.logInfo(TAG, "onRequestPermissionsResult: got all permissions")
                } else {
                    if (!mainActivity.shouldShowPermissionRationale(Manifest.permission.CALL_PHONE)) {
                        MLog.logInfo(TAG, "onRequestPermissionsResult: no permissions, and click don't ask again")
                        // The alert explains why the permission is needed, because the system will
                        // no longer show its own prompt.
                        requireActivity().alert(R.string.call_permission_info, R.string.warning).show()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        MLog.logInfo(TAG, "onStart ...")
    }

    override fun onResume() {
        super.onResume()
        MLog.logInfo(TAG, "onResume ...")

        // This is false only right after callNumber opened the dialer, so the numbers are not
        // reloaded on return from that call.
        if (doUpdate) {

            val parameter = HashMap<String, String>()
            // CALL_TYPE_ALL asks for the numbers of every call type in one reply, and setPhones
            // reads them all.
            parameter["type"] = CALL_TYPE_ALL
            parameter["target"] = phoneNumber
            parameter["name"] = phoneTitle

            mainActivity.apiRequest {
                action = AC_START_CALL
                params = parameter

                onSuccess {
                    if (it.getInt("error") == SUCCESS_CODE) {
                        val res = it.getJSONObject("result")
                        setPhones(res)
                    } else {
                        val msg = it.getString("description")
                        val title = mainActivity.getString(R.string.error)
                        // If the fragment is already detached, activity is null and no alert
                        // appears. Cancelling the dialog goes back to the previous fragment.
                        activity?.alert(msg, title) {
                            onCancelled { mainActivity.backToPreviewFragment() }
                        }?.show()
                    }
                }

                onFail {
                    MLog.logInfo(TAG, "onFail ...")
                    // A failed request leaves this screen, because no number could be loaded.
                    mainActivity.backToPreviewFragment()
                }
            }.startCall()

        }

        // The flag is reset whether or not the fetch ran, so only a single resume is skipped.
        doUpdate = true

    }

    /**
     * canMakeCall is set before the view check, so it turns true even when the UI update is
     * skipped. A missing "phones" or "cbTypes" key throws a JSONException from getJSONObject or
     * getJSONArray. Each direct row is shown with its number if its type key is present, and
     * hidden otherwise.
     */
    internal fun setPhones(res: JSONObject) {
        canMakeCall = true

        val phones = res.getJSONObject("phones")
        val cbTypes = res.getJSONArray("cbTypes")
        MLog.logInfo(TAG, "cbTypes: $cbTypes")

        // A reply can arrive after the activity is finishing or the view is destroyed, and every
        // view!! below would then fail.
        if (mainActivity.isFinishing || view == null)
            return

        if (phones.has(CALL_TYPE_ALWAYS)) {
            view!!.findViewById<TextView>(R.id.normalCallNumber).text = phones.getString(CALL_TYPE_ALWAYS)
            view!!.findViewById<RelativeLayout>(R.id.normalContainer).visibility = View.VISIBLE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.normalContainer).visibility = View.GONE
        }

        if (phones.has(CALL_TYPE_ONDEMAND)) {
            view!!.findViewById<TextView>(R.id.selectCallNumber).text = phones.getString(CALL_TYPE_ONDEMAND)
            view!!.findViewById<RelativeLayout>(R.id.selectContainer).visibility = View.VISIBLE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.selectContainer).visibility = View.GONE
        }

        if (phones.has(CALL_TYPE_SPONTAN)) {
            view!!.findViewById<TextView>(R.id.spontanCallNumber).text = phones.getString(CALL_TYPE_SPONTAN)
            view!!.findViewById<RelativeLayout>(R.id.spontanContainer).visibility = View.VISIBLE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.spontanContainer).visibility = View.GONE
            // A missing spontaneous number also hides its callback row, but the cbTypes loop below
            // can make it visible again. Example: with no CALL_TYPE_SPONTAN phone but
            // CALL_TYPE_SPONTAN in cbTypes and a callback number set, the callback row ends up
            // visible.
            view!!.findViewById<RelativeLayout>(R.id.spontanCallbackContainer).visibility = View.GONE
        }

        // With no current user, every callback row keeps the visibility it already had.
        UserManager.getCurrentUser()?.let {

            MLog.logInfo(TAG, "activeNumber: ${it.activeNumber}")

            // number the user is called back on, depending on the active slot
            val callbackTel = when (it.activeNumber) {
                1 -> it.number1
                2 -> it.number2
                else -> ""
            }

            MLog.logInfo(TAG, "callbackTel: $callbackTel")

            if (callbackTel != "") {
                // Only types listed in cbTypes are made visible, and rows for unlisted types are
                // left as they were. Example: cbTypes [CALL_TYPE_ONDEMAND] shows only the select
                // callback row, with callbackTel as its text.
                for (i in 0 until cbTypes.length()) {
                    when (cbTypes.getString(i)) {
                        CALL_TYPE_ALWAYS -> {
                            view!!.findViewById<RelativeLayout>(R.id.normalCallbackContainer).visibility = View.VISIBLE
                            view!!.findViewById<TextView>(R.id.normalCallbackNumber).text = callbackTel
                        }
                        CALL_TYPE_ONDEMAND -> {
                            view!!.findViewById<RelativeLayout>(R.id.selectCallbackContainer).visibility = View.VISIBLE
                            view!!.findViewById<TextView>(R.id.selectCallbackNumber).text = callbackTel
                        }
                        CALL_TYPE_SPONTAN -> {
                            view!!.findViewById<RelativeLayout>(R.id.spontanCallbackContainer).visibility = View.VISIBLE
                            view!!.findViewById<TextView>(R.id.spontanCallbackNumber).text = callbackTel
                        }
                    }
                }
            } else {
                view!!.findViewById<RelativeLayout>(R.id.normalCallbackContainer).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.selectCallbackContainer).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.spontanCallbackContainer).visibility = View.GONE
            }
        }
    }

    /**
     * When cid is set but no record is found, the history block keeps its layout state.
     */
    private fun setHistory() {
        if (cid > 0) {
            CallManager.getCallRecWithCid(cid)?.let {
                // startDate is treated as seconds and scaled by 1000 to the milliseconds
                // DateFormat expects. The date and time lines are formatted from the same value.
                view!!.findViewById<TextView>(R.id.historyDateTextView).text = DateFormat.format("dd.MM.yyyy", it.startDate*1000)
                setType(it.type, it.cb)
                view!!.findViewById<TextView>(R.id.historyTimeTextView).text = DateFormat.format("HH:mm", it.startDate*1000)
                view!!.findViewById<TextView>(R.id.historyDurTextView).text = "${secondsToMins(it.duration)} ${getString(R.string.minute)}"
                // With no recorded time, the red marker and the recording-length text are both
                // hidden.
                if (it.recDuration > 0) {
                    view!!.findViewById<TextView>(R.id.historyRecDurTextView).text = "${secondsToMins(it.recDuration)} ${getString(R.string.recordMinute)}"
                } else {
                    view!!.findViewById<FrameLayout>(R.id.redPoint).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.historyRecDurTextView).visibility = View.GONE
                }
            }
        } else {
            view!!.findViewById<RelativeLayout>(R.id.historyContainer).visibility = View.GONE
        }

    }

    /**
     * A positive cb picks the callback wording for the type. An unknown type leaves the label
     * empty.
     */
    private fun setType(type: String, cb: Int) {
        val text = when (type) {
            CALL_TYPE_ALWAYS -> if (cb > 0) getString(R.string.normalCallback) else getString(R.string.normalCallStr)
            CALL_TYPE_ONDEMAND -> if (cb > 0) getString(R.string.selectCallback) else getString(R.string.selectCallStr)
            CALL_TYPE_SPONTAN -> if (cb > 0) getString(R.string.spontanCallbackStr) else getString(R.string.spontanCallStr)
            else -> ""
        }
        view!!.findViewById<TextView>(R.id.historyTypeTextView).text = text
    }

    companion object {

        /**
         * cid defaults to 0, which opens the screen without a history entry.
         */
        fun newInstance(phoneNumber: String, phoneTitle: String, cid: Int = 0) =
                CallFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, phoneNumber)
                        putString(ARG_PARAM2, phoneTitle)
                        putInt(ARG_PARAM3, cid)
                    }
                }
    }
}
