package de.jallevan.app.mifid.activitys

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.helpers.MLog

/**
 * Private to this file, so it cannot clash with other TAG constants.
 */
private val TAG = "de.jallevan.PayActivity"

/**
 * Shown for payment state 2: the subscription is not active. Billing itself is not part of this
 * app.
 */
class PayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MLog.logInfo(TAG, "onCreate ...")
        setContentView(R.layout.activity_pay)
    }
}
