/*
 * Shows a test-registration form with a salutation spinner and five text fields, and sends it to
 * the server through the apiRequest builder. doSendRequest reads the fields, rejects the form if
 * any value is empty, packs the values into a parameter map and starts the call without a token.
 * The response's error code decides the outcome: on SUCCESS_CODE the text fields are cleared and a
 * confirmation alert appears, otherwise the server's description is shown.
 */
package de.jallevan.app.mifid.activitys

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.extensions.hideKeyboard
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.AC_SEND_REGISTER_TEST
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.SUCCESS_CODE
import kotlinx.android.synthetic.main.activity_register_test.*
import org.jetbrains.anko.alert

private const val TAG = "de.jallevan.RegisterTestActivity"

class RegisterTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MLog.logInfo(TAG, "onCreate ...")
        setContentView(R.layout.activity_register_test)

        requestBtn.setOnClickListener {
            doSendRequest()
        }

        backLink.setOnClickListener {
            finish()
        }

        // Fills the spinner from the gender_list array; doSendRequest reads the selected entry as
        // the salutation.
        ArrayAdapter.createFromResource(this, R.array.gender_list, android.R.layout.simple_spinner_item).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            gender.adapter = adapter
        }
    }

    fun doSendRequest() {
        MLog.logInfo(TAG, "doSendRequest ...")

        hideKeyboard(requestBtn)

        val anrede = gender.selectedItem.toString()
        val firstName = firstNameEditText.text
        val lastName = lastnameEditText.text
        val tel = telEditText.text
        val email = emailEditText.text
        val firma = firmaEditText.text

        // Only empty values count here, so a field holding just spaces passes and is sent as
        // typed.
        if (anrede.isNullOrEmpty() || firstName.isNullOrEmpty() || lastName.isNullOrEmpty() || tel.isNullOrEmpty() || email.isNullOrEmpty() || firma.isNullOrEmpty()) {
            showError(R.string.empty_form)
            return
        }

        // The keys are the parameter names the request sends, one for each form value.
        val params = HashMap<String,String>()
        params["anrede"] = anrede
        params["vorname"] = firstName.toString()
        params["name"] = lastName.toString()
        params["telefon"] = tel.toString()
        params["email"] = email.toString()
        params["firma"] = firma.toString()

        apiRequest {
            action = AC_SEND_REGISTER_TEST
            this.params = params
            useToken = false

            // Only a success handler is set here; it gets the parsed JSON and checks its error
            // field against SUCCESS_CODE.
            onSuccess {

                val error = it.getInt("error")

                if (error == SUCCESS_CODE) {

                    // The five text fields are cleared after a successful send, but the spinner
                    // keeps its choice.
                    firstNameEditText.setText("")
                    lastnameEditText.setText("")
                    telEditText.setText("")
                    emailEditText.setText("")
                    firmaEditText.setText("")

                    val msg = getString(R.string.register_test_success)
                    alert(msg).show()

                }else {

                    // With no description in the reply, showError gets an empty string.
                    val errorMsg = if (it.has("description")) it.getString("description") else ""
                    showError(errorMsg)

                }
            }

        }.startCall()
    }

}
