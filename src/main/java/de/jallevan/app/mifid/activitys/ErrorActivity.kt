/*
 * Offers a retry screen that calls checkPayment again on each tap of the retry button and routes
 * by the returned state: 1 opens MainActivity, 2 opens PayActivity, and any unlisted state shows
 * the message; each of these finishes this screen.
 */
package de.jallevan.app.mifid.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.extensions.checkPayment
import de.jallevan.app.mifid.extensions.showError
import org.jetbrains.anko.intentFor

class ErrorActivity :AppCompatActivity() {

    override fun onCreate(savedInstanceState :Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        findViewById<Button>(R.id.retryBtn).setOnClickListener {
            checkPayment(true, true) { state, message ->
                when(state) {
                    1 -> {
                        startActivity(intentFor<MainActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }
                    2 -> {
                        startActivity(intentFor<PayActivity>().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }
                    // State 3 does nothing, so this screen stays open and the user can tap retry
                    // again.
                    3 -> {}
                    else -> {
                        showError(message)
                        finish()
                    }
                }
            }
        }
    }
}
