/*
 * Decides the first screen at startup from the stored login and the payment check, then finishes
 * itself so it does not stay on the back stack. A saved login with a network connection goes
 * through checkPayment, whose state picks MainActivity, PayActivity or ErrorActivity, or shows the
 * message for any other state. A saved login without a network goes to ErrorActivity, and no saved
 * login goes to LoginActivity.
 */
package de.jallevan.app.mifid.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.extensions.checkPayment
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.isNetworkAvailable
import org.jetbrains.anko.intentFor

class LaunchActivity :AppCompatActivity() {

    override fun onCreate(savedInstanceState :Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        // An empty stored login counts as not logged in, so the payment check is skipped and
        // LoginActivity opens.
        if (Preferences.login != "") {
            if(isNetworkAvailable()) {
                // Unlike the retry in ErrorActivity, this call passes no flags, and state 3 leads
                // to ErrorActivity instead of doing nothing.
                checkPayment { state, message ->
                    when(state) {
                        1 -> {
                            startActivity(intentFor<MainActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                            finish()
                        }
                        2 -> {
                            startActivity(intentFor<PayActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                            finish()
                        }
                        3 -> {
                            startActivity(intentFor<ErrorActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                            finish()
                        }
                        else -> {
                            showError(message)
                            finish()
                        }
                    }
                }
            } else {
                // Without a network, checkPayment is not called; ErrorActivity then offers the
                // retry.
                startActivity(intentFor<ErrorActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                finish()
            }
        } else {
            startActivity(intentFor<LoginActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }
    }
}
