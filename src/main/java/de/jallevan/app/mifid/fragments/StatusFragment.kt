/*
 * Shows the state of the current call and lets the user stop it or switch recording on or off.
 * onResume starts getStatus, which asks the API for the status, copies the reply into the public
 * fields and calls updateView to choose the header image, texts and buttons. Each successful reply
 * schedules the next poll three seconds later. isInBackground, set in onStop and cleared in
 * onResume, ends that chain, because getStatus sends nothing while it is true. stopCall and
 * changeRec send the call's cid and show only an error, so the screen changes with the next poll.
 */
package de.jallevan.app.mifid.fragments

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.extensions.requireView
import de.jallevan.app.mifid.extensions.setActionBarTitle
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.AC_CHANGE_REC
import de.jallevan.app.mifid.helpers.AC_GET_STATUS
import de.jallevan.app.mifid.helpers.AC_STOP_CALL
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.SUCCESS_CODE
import java.util.Timer
import java.util.TimerTask

/**
 * Tag passed to MLog by getStatus.
 */
private const val TAG = "de.jallevan.StatusFragment"

class StatusFragment : Fragment() {

    /**
     * The cast runs once on first use, so the host activity must be MainActivity, and that first
     * reference is reused afterwards.
     */
    private val mainActivity by lazy { activity as MainActivity }

    private var isStart = false
    /**
     * Set in onStop and cleared in onResume. While it is true a pending poll sends no request, so
     * no further poll is scheduled.
     */
    private var isInBackground = false
    /**
     * Timer holding the next pending poll; a new one replaces it after every successful status
     * reply.
     */
    private var pollTimer: Timer? = null

    /**
     * Fields from the last successful reply; a missing key resets each to 0 or the empty string. A
     * cid above 0 is required by stopCall and changeRec.
     */
    var cid = 0
    /**
     * updateView reads 0 or less as no call, 1 as a starting call and any larger value as an
     * ongoing call.
     */
    var isCalling = 0
    var isRecording = 0
    var isStoppable = 0
    var canChangeRec = 0
    var name = ""
    var number = ""

    companion object {
        fun newInstance() = StatusFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity.setActionBarTitle(R.string.fm_title_status)
        // Checks the item at index 2 of the bottom navigation so the bar matches this screen.
        mainActivity.findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(2).isChecked = true

        // Draws the current field values before the first poll reply arrives; on a fresh fragment
        // these are the defaults, which give the initial state.
        updateView()

        requireView().findViewById<Button>(R.id.stopBtn).setOnClickListener {this.stopCall()}
        requireView().findViewById<Button>(R.id.recordBtn).setOnClickListener {this.changeRec()}
    }

    override fun onResume() {
        super.onResume()
        isInBackground = false
        // Re-enables the record button, which changeRec disables after a successful toggle.
        requireView().findViewById<Button>(R.id.recordBtn).isEnabled = true
        // Restarts the polling chain that was stopped while the fragment was in the background.
        getStatus()
    }

  override fun onStop() {
    super.onStop()
    isInBackground = true
  }

    /**
     * Sends a status request with no loading indicator and no retry. A reply with a non-success
     * error code shows its description and schedules no poll, so polling then waits for the next
     * onResume.
     */
    fun getStatus() {
        if (!isInBackground) {
            MLog.logInfo(TAG, "getStatus ...")

            mainActivity.apiRequest {
                action = AC_GET_STATUS
                showLoading = false
                useRetry = false

                onSuccess { response ->
                    if (response.getInt("error") == SUCCESS_CODE) {
                        val result = response.getJSONObject("result")

                        cid = if (result.has("cid")) result.getInt("cid") else 0
                        isCalling = if (result.has("isCalling")) result.getInt("isCalling") else 0

                        // The record button, disabled by changeRec, is enabled again once the
                        // server reports a different recording state, for example isRecording
                        // going from 0 to 1.
                        if (result.has("isRecording")) {
                            val isRecordingNew = result.getInt("isRecording")
                            if (isRecording != isRecordingNew) {
                                view?.findViewById<Button>(R.id.recordBtn)?.isEnabled = true
                            }
                            isRecording = isRecordingNew
                        }
                        else
                            isRecording = 0

                        isStoppable = if (result.has("isStoppable")) result.getInt("isStoppable") else 0
                        canChangeRec = if (result.has("canChangeRec")) result.getInt("canChangeRec") else 0

                        name = if (result.has("name")) result.getString("name") else ""
                        // The number is read from the "phone" key.
                        number = if (result.has("phone")) result.getString("phone") else ""

                        updateView()

                        // Poll the status again after three seconds. A poll still pending from before
                        // a stop and resume is dropped, so only one chain goes on.
                        pollTimer?.cancel()
                        pollTimer = Timer().apply { schedule(object : TimerTask() {
                            override fun run() {
                                // Runs on the Timer's own thread, not on the main thread.
                                getStatus()
                            }
                        }, 3000) }
                    }
                    else {
                        mainActivity.showError(response.getString("description"))
                    }
                }
            }.startCall()
        }
    }

    /**
     * Does nothing when the activity is finishing or the view is gone, which is tested by looking
     * up headerImage. For example, isCalling 2 with isRecording 1 shows the running state with a
     * stop-recording label, while isCalling 0 with cid 5 shows the stopped state.
     */
    fun updateView() {
        if (!mainActivity.isFinishing && view?.findViewById<ImageView>(R.id.headerImage) != null) {
            if (isCalling > 0) {
                if (isCalling == 1) {
                    requireView().findViewById<ImageView>(R.id.headerImage).setImageResource(R.drawable.tap_start)
                    requireView().findViewById<TextView>(R.id.headerText).setText(R.string.header_tap_start)
                    requireView().findViewById<TextView>(R.id.infoText).setText(R.string.info_tap_start)
                } else {
                    if (isRecording == 1) {
                        requireView().findViewById<ImageView>(R.id.headerImage).setImageResource(R.drawable.tap_run)
                        requireView().findViewById<TextView>(R.id.headerText).setText(R.string.header_tap_running)
                        requireView().findViewById<TextView>(R.id.infoText).setText(R.string.info_tap_running)
                        requireView().findViewById<Button>(R.id.recordBtn).text = getString(R.string.stop_rec_button)
                    } else {
                        requireView().findViewById<ImageView>(R.id.headerImage).setImageResource(R.drawable.tap_start)
                        requireView().findViewById<TextView>(R.id.headerText).setText(R.string.header_tap_start)
                        requireView().findViewById<TextView>(R.id.infoText).setText(R.string.info_tap_start)
                        requireView().findViewById<Button>(R.id.recordBtn).text = getString(R.string.start_rec_button)
                    }

                    // This only shows the stop button. When isStoppable is 0 the button keeps
                    // whatever visibility it had before.
                    if (isStoppable > 0) {
                        requireView().findViewById<Button>(R.id.stopBtn).visibility = Button.VISIBLE
                    }

                    if (canChangeRec > 0) {
                        requireView().findViewById<Button>(R.id.recordBtn).visibility = Button.VISIBLE
                    } else {
                        requireView().findViewById<Button>(R.id.recordBtn).visibility = Button.GONE
                    }
                }
            } else {
                if (cid > 0) {
                    requireView().findViewById<ImageView>(R.id.headerImage).setImageResource(R.drawable.tap_stop)
                    requireView().findViewById<TextView>(R.id.headerText).setText(R.string.header_tap_stop)
                    requireView().findViewById<TextView>(R.id.infoText).setText(R.string.info_tap_stop)
                } else {
                    requireView().findViewById<ImageView>(R.id.headerImage).setImageResource(R.drawable.tap_init)
                    requireView().findViewById<TextView>(R.id.headerText).setText(R.string.header_tap_none)
                    requireView().findViewById<TextView>(R.id.infoText).setText(R.string.info_tap_none)
                }

                // INVISIBLE keeps the stop button's space in the layout, while GONE removes the
                // record button's space.
                requireView().findViewById<Button>(R.id.stopBtn).visibility = Button.INVISIBLE
                requireView().findViewById<Button>(R.id.recordBtn).visibility = Button.GONE
            }

            // Empty name or number hides its row entirely instead of showing a blank line.
            if (name == "") {
                requireView().findViewById<TextView>(R.id.infoPhoneTitle).visibility = TextView.GONE
            }
            else {
                requireView().findViewById<TextView>(R.id.infoPhoneTitle).visibility = TextView.VISIBLE
                requireView().findViewById<TextView>(R.id.infoPhoneTitle).text = name
            }
            if (number == "") {
                requireView().findViewById<TextView>(R.id.infoPhoneNumber).visibility = TextView.GONE
            }
            else {
                requireView().findViewById<TextView>(R.id.infoPhoneNumber).visibility = TextView.VISIBLE
                requireView().findViewById<TextView>(R.id.infoPhoneNumber).text = number
            }

            // The filled entry gets the larger text: name 16 and number 14 when a name exists,
            // otherwise number 16 and title 14. With both empty the sizes stay as they were.
            if (name != "") {
                requireView().findViewById<TextView>(R.id.infoPhoneTitle).textSize = 16f
                requireView().findViewById<TextView>(R.id.infoPhoneNumber).textSize = 14f
            }
            else if (number != "") {
                requireView().findViewById<TextView>(R.id.infoPhoneTitle).textSize = 14f
                requireView().findViewById<TextView>(R.id.infoPhoneNumber).textSize = 16f
            }
        }
    }

    /**
     * Sends the stop request only when a cid is known and the server marked the call stoppable.
     * Success changes nothing here; the screen updates with the next poll.
     */
    private fun stopCall() {
        if (cid > 0 && isStoppable > 0) {
            val params = HashMap<String, String>()
            params["cid"] = cid.toString()

            mainActivity.apiRequest {
                action = AC_STOP_CALL
                this.params = params

                onSuccess { response ->
                    if (response.getInt("error") != SUCCESS_CODE) {
                        mainActivity.showError(response.getString("description"))
                    }
                }
            }.startCall()
        }
    }

    /**
     * Asks the server to switch recording for the cid. On success the record button stays disabled
     * until a poll reports a changed isRecording or onResume runs, which blocks repeated taps
     * meanwhile.
     */
    private fun changeRec() {
      if (cid > 0) {
        val params = HashMap<String, String>()
        params["cid"] = cid.toString()

        mainActivity.apiRequest {
          action = AC_CHANGE_REC
          this.params = params

          onSuccess { response ->
            if (response.getInt("error") != SUCCESS_CODE) {
              mainActivity.showError(response.getString("description"))
            }
            else {
              view?.findViewById<Button>(R.id.recordBtn)?.isEnabled = false
            }
          }
        }.startCall()
      }
    }

}
