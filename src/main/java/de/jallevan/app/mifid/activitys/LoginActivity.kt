/*
 * Handles sign-in: it checks the two fields, sends them with AC_LOGIN, and reacts to the returned
 * error code. On success it stores the credentials and token, registers the user with UserManager,
 * and opens TourActivity on the first run or MainActivity otherwise. API_ERROR_LOGIN_NOT_CLEAR
 * hands the request and result to WhiteLabelActivity. Other errors are written to the loginError
 * fields in Preferences and shown by showLoginError. Because they are stored there, a pending
 * error also appears in onCreate until a dialog button calls resetLoginError.
 */
package de.jallevan.app.mifid.activitys

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.beans.User
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.extensions.hideKeyboard
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.AC_LOGIN
import de.jallevan.app.mifid.helpers.API_ERROR_LOGIN_NOT_CLEAR
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.SUCCESS_CODE
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import org.json.JSONObject

private const val TAG = "de.jallevan.LoginActivity"

class LoginActivity :AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MLog.logInfo(TAG, "onCreate ...")

        setContentView(R.layout.activity_login)

        // Clears the current user while the login screen is open, so no earlier session stays
        // active.
        UserManager.current = null

        findViewById<TextView>(R.id.changeLabel).setOnClickListener {
            // Flips between test and live system. setLabelText then updates the label, the header
            // and the test image to match.
            Preferences.isTestSystem = !Preferences.isTestSystem
            setLabelText()
        }

        findViewById<Button>(R.id.loginBtn).setOnClickListener {
            hideKeyboard(it)
            doLogin()
        }

        findViewById<TextView>(R.id.contactLink).setOnClickListener {
            startActivity(intentFor<RegisterTestActivity>())
        }

        setLabelText()
        showLoginError()
    }

    /**
     * Shows the stored error in a dialog that cannot be cancelled. A second button is added only
     * when a button text is stored, and it opens the stored link only if one exists. Both buttons
     * clear the stored error, so it is not shown again.
     */
    fun showLoginError() {
        if(Preferences.loginError.length > 0) {
            val builder = AlertDialog.Builder(this).setCancelable(false).setMessage(Preferences.loginError)
                    .setNegativeButton(R.string.ok) { dialog, which ->
                        resetLoginError()
                        dialog.dismiss()
                    }
            if(Preferences.loginErrorBtn.length > 0) {
                builder.setPositiveButton(Preferences.loginErrorBtn) { dialog, which ->
                    if(Preferences.loginErrorLink.length > 0) {
                        browse(Preferences.loginErrorLink)
                    }
                    resetLoginError()
                    dialog.dismiss()
                }
            }
            builder.show()
        }
    }

    fun resetLoginError() {
        Preferences.loginError = ""
        Preferences.loginErrorBtn = ""
        Preferences.loginErrorLink = ""
    }

    fun setLabelText() {
        if (Preferences.isTestSystem) {
            findViewById<TextView>(R.id.changeLabel).text = getString(R.string.label_go_to_live)
            findViewById<ImageView>(R.id.testSystemImg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.loginHeader).text = getString(R.string.label_test_login)
        } else {
            findViewById<TextView>(R.id.changeLabel).text = getString(R.string.label_go_to_test)
            findViewById<ImageView>(R.id.testSystemImg).visibility = View.GONE
            findViewById<TextView>(R.id.loginHeader).text = getString(R.string.label_user_login)
        }
    }

    fun doLogin() {
        MLog.logInfo(TAG, "doLogin ...")

        val loginText = findViewById<EditText>(R.id.loginEditText).text
        // The two checks run in order, so an empty login reports only the login error, even when
        // the password is also empty.
        if (loginText.isNullOrEmpty()) {
            showError(R.string.empty_login)
            return
        }

        val passwordText = findViewById<EditText>(R.id.passwordEditText).text
        if (passwordText.isNullOrEmpty()) {
            showError(R.string.empty_password)
            return
        }

        val parameter = HashMap<String, String>()
        parameter.put("lo", loginText.toString())
        parameter.put("pa", passwordText.toString())
        apiRequest {
            action = AC_LOGIN
            params = parameter
            // The login request goes out without a token, since the token comes from this
            // response.
            useToken = false

            onSuccess {
                if (it.getInt("error") == SUCCESS_CODE) {
                    // loginText and passwordText are the fields' live Editables, so their text is
                    // read again here when the response arrives.
                    Preferences.login = loginText.toString()
                    Preferences.password = passwordText.toString()
                    val result = it.getJSONObject("result")
                    val token = result.getString("token")
                    Preferences.token = token

                    // The user is built from the same result object that held the token.
                    val user = User.fromJSON(result)
                    UserManager.insertUserIfNeeded(user)

                    // isFirstRun is cleared before the tour starts, so only the first successful
                    // login shows TourActivity.
                    if (Preferences.isFirstRun) {
                        Preferences.isFirstRun = false
                        startActivity(intentFor<TourActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    } else {
                        startActivity(intentFor<MainActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }
                } else {
                    if(it.getInt("error") == API_ERROR_LOGIN_NOT_CLEAR) {
                        val json = JSONObject()
                        val params = JSONObject()
                        params.put("lo", loginText.toString())
                        params.put("pa", passwordText.toString())
                        json.put("params", params)
                        json.put("result", it.getJSONObject("result"))
                        // the password is masked in the logged copy
                        val logJson = JSONObject(json.toString())
                        logJson.getJSONObject("params").put("pa", "***")
                        MLog.logInfo(TAG, logJson.toString())

                        // This activity is not finished here, unlike on success, so it stays below
                        // WhiteLabelActivity.
                        startActivity(intentFor<WhiteLabelActivity>("extra" to json.toString()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    } else {
                        // A missing description stores an empty string, which showLoginError
                        // treats as no error, so no dialog appears.
                        Preferences.loginError = if(it.has("description")) it.getString("description") else ""
                        // Without an extra object, the button and link fields keep their earlier
                        // values until resetLoginError clears them.
                        if (it.has("extra")) {
                            val extra = it.getJSONObject("extra")
                            val button = if(extra.has("button")) extra.getString("button") else ""
                            val link = if(extra.has("link")) extra.getString("link") else ""
                            Preferences.loginErrorBtn = button
                            Preferences.loginErrorLink = link
                        }
                        showLoginError()
                    }
                }
            }
        }.startCall()
    }
}
