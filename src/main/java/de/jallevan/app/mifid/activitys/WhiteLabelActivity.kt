/*
 * Lets the user choose a white label for a login whose credentials arrive as a JSON string in the
 * "extra" intent extra. That JSON carries "params" (lo, pa) and "result", an object whose keys are
 * emails and whose values are arrays of {name, wl} entries. If "result" has exactly one email, its
 * entries load at once; otherwise the user types an email that must match a key. setAdapter fills
 * wlHashMap and either shows a spinner or logs in directly. doLogin sends AC_LOGIN without a
 * token, saves credentials, token and user on success, then opens the tour on first run or the
 * main screen otherwise.
 */
package de.jallevan.app.mifid.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ArrayAdapter
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.beans.User
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.extensions.hideKeyboard
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.AC_LOGIN
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.SUCCESS_CODE
import kotlinx.android.synthetic.main.activity_whitelabel.*
import org.jetbrains.anko.intentFor
import org.json.JSONObject

private const val TAG = "de.jallevan.WhiteLabelActivity"

class WhiteLabelActivity  : AppCompatActivity(){

    /**
     * The parsed intent payload; resultObject below is its "result" object, keyed by email.
     */
    private var extraObject =  JSONObject()
    private var resultObject =  JSONObject()
    /**
     * Maps each display name to its wl id. It is rebuilt on every setAdapter call, so doLogin
     * accepts only names from the latest email, and a repeated name keeps the last wl.
     */
    private var wlHashMap: HashMap<String, String> = HashMap()
    var selectedWl = ""
    var selectedWlName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MLog.logInfo(TAG, "onCreate ...")
        setContentView(R.layout.activity_whitelabel)
        val extra = intent.getStringExtra("extra")
        // JSONObject throws JSONException if the extra is not valid JSON text.
        extraObject = JSONObject(extra)
        resultObject = extraObject.getJSONObject("result")
        // Only keys are logged; the values are the login and the password.
        MLog.logInfo(TAG, "params: ${extraObject.getJSONObject("params").names()}")
        initLayout()

        nextBtn.setOnClickListener {
            clickBtn()
        }
        backLink.setOnClickListener{
            finish()
        }
    }

    private fun initLayout(){
        val keys = resultObject.names()

        MLog.logInfo(TAG, "keys: $keys")
        if (keys.length() == 1) {
            val email = keys.getString(0)
            setAdapter(email)
        } else {
            whiteLabelName.visibility = View.GONE
        }
    }

    private fun clickBtn(){
        // The spinner's visibility marks the step. GONE means an email is still needed, and
        // VISIBLE means a white label is being picked.
        if(whiteLabelName.visibility == View.GONE){
            if(emailEditText.text.isNullOrEmpty()){
                showError(R.string.empty_email)
            } else {
                // The trimmed text must equal a key exactly, including case.
                val email = emailEditText.text.toString().trim()
                if(!resultObject.has(email)){
                    showError(R.string.invalid_email)
                } else
                    setAdapter(email)
            }
        } else{
            doLogin(whiteLabelName.selectedItem.toString())
        }

    }

    private fun setAdapter(email : String){

        wlHashMap = HashMap()
        val wlArray = resultObject.getJSONArray(email)
        // Two or more entries show the spinner, one entry logs in immediately, and none shows
        // invalid_wl.
        if (wlArray.length() > 1) {

            val wlList = ArrayList<String>()
            for (i in 0 until wlArray.length()) {
                val wl = wlArray.getJSONObject(i)
                wlHashMap[wl.getString("name")] = wl.getString("wl")
                wlList.add(wl.getString("name"))
            }

            MLog.logInfo(TAG, "wlList: $wlList")

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, wlList)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            whiteLabelName.adapter = adapter
            infoText.text = getString(R.string.info_white_label)
            // Swapping these views sends the next click in clickBtn to doLogin.
            emailEditText.visibility = View.GONE
            whiteLabelName.visibility = View.VISIBLE

        } else if (wlArray.length() == 1) {

            val wl = wlArray.getJSONObject(0)
            wlHashMap[wl.getString("name")] = wl.getString("wl")
            doLogin(wl.getString("name"))

        } else {
            showError(getString(R.string.invalid_wl))
        }
    }

    fun doLogin(wlName : String){
        MLog.logInfo(TAG, "doLogin ...")
        hideKeyboard(nextBtn)
        // Rejects any name missing from the current map, so getValue below cannot miss.
        if(!wlHashMap.containsKey(wlName)){
            showError(R.string.invalid_wl)
            return
        }

        selectedWlName = wlName
        selectedWl = wlHashMap.getValue(wlName)

        val params = extraObject.getJSONObject("params")

        val paramsHashMap = HashMap<String, String>()
        paramsHashMap["lo"] = params.getString("lo")
        paramsHashMap["pa"] = params.getString("pa")
        paramsHashMap["wl"] = selectedWl

        apiRequest {
            this.action = AC_LOGIN
            this.params = paramsHashMap
            // No token exists before login, so the request goes without one.
            this.useToken = false

            onSuccess {

                // A success reply is marked by its "error" field equalling SUCCESS_CODE.
                if(it.getInt("error") == SUCCESS_CODE) {

                    Preferences.login = params.getString("lo")
                    Preferences.password = params.getString("pa")
                    // The wl value must be numeric text, because it is stored as an Int.
                    Preferences.wl = selectedWl.toInt()
                    Preferences.wlName = selectedWlName

                    val result = it.getJSONObject("result")
                    Preferences.token = result.getString("token")

                    val user = User.fromJSON(result)
                    UserManager.insertUserIfNeeded(user)

                    if(Preferences.isFirstRun){
                        // Cleared before the tour starts, so later logins go to MainActivity.
                        Preferences.isFirstRun = false
                        val intent = intentFor<TourActivity>()
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent)
                        // Both branches finish this activity, so Back does not return to the
                        // white-label screen.
                        finish()
                    }
                    else{
                        val intent = intentFor<MainActivity>()
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent)
                        finish()
                    }

                } else {

                    // When the reply has no "description", an empty message is passed to
                    // showError.
                    val errorDescription = if (it.has("description")) it.getString("description") else ""
                    showError(errorDescription)

                }
            }
        }.startCall()

    }
}
