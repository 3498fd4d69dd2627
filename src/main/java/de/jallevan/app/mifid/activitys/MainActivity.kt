/*
 * Hosts the app's main screen: a bottom navigation bar swaps one of four fragments into the
 * R.id.content container, and the select-number fragment is added first in onCreate. Permission
 * and activity results reach the activity and are passed on to whichever fragment sits in that
 * container. On each resume a payment check runs when the network is up, and it may replace this
 * activity with the pay or error screen. Back presses pop the fragment back stack before they
 * leave the activity.
 */
package de.jallevan.app.mifid.activitys

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.extensions.addFragment
import de.jallevan.app.mifid.extensions.backToPreviewFragment
import de.jallevan.app.mifid.extensions.checkPayment
import de.jallevan.app.mifid.extensions.replaceFragment
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.fragments.HistoryFragment
import de.jallevan.app.mifid.fragments.SelectNumberFragment
import de.jallevan.app.mifid.fragments.SettingFragment
import de.jallevan.app.mifid.fragments.StatusFragment
import de.jallevan.app.mifid.helpers.FM_HISTORY
import de.jallevan.app.mifid.helpers.FM_SELECT_NUMBER
import de.jallevan.app.mifid.helpers.FM_SETTING
import de.jallevan.app.mifid.helpers.FM_STATUS
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.helpers.isNetworkAvailable
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.singleTop

private const val TAG = "de.jallevan.MainActivity"

class MainActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Lets the checkPayment lambda reach this activity to show errors.
     */
    val ref = this

    companion object {
        const val REQUEST_CONTACTS_PERMISSION = 1
        const val REQUEST_PICK_CONTACK = 2
        const val REQUEST_CALL_PERMISSION = 3
        /**
         * Shared across instances; a false value skips the payment check for exactly one onResume,
         * because onResume sets it back to true at the end.
         */
        var doUserUpdate: Boolean = true
    }

    /**
     * Each known item replaces the content fragment under its own tag, and true marks the item as
     * selected; an unknown id falls through to false, so the bar's selection stays unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        MLog.logInfo(TAG, "backstack count: "+supportFragmentManager.backStackEntryCount)

        when (item.itemId) {
            R.id.navigation_call -> {

                replaceFragment(SelectNumberFragment.newInstance(), R.id.content, FM_SELECT_NUMBER)
                return@OnNavigationItemSelectedListener true

            }
            R.id.navigation_setting -> {

                replaceFragment(SettingFragment.newInstance(), R.id.content, FM_SETTING)
                return@OnNavigationItemSelectedListener true

            }
            R.id.navigation_history -> {

                replaceFragment(HistoryFragment.newInstance(), R.id.content, FM_HISTORY)

                return@OnNavigationItemSelectedListener true

            }
            R.id.navigation_status -> {

                replaceFragment(StatusFragment.newInstance(), R.id.content, FM_STATUS)

                return@OnNavigationItemSelectedListener true

            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        addFragment(SelectNumberFragment.newInstance(), R.id.content, FM_SELECT_NUMBER)

        if (Preferences.isTestSystem) {
            testSystemLabel.visibility = View.VISIBLE
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the fragment in the content container, which is where the request
        // codes are handled; if no fragment is there, the safe call drops the result.
        supportFragmentManager.findFragmentById(R.id.content)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(R.id.content)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        MLog.logInfo(TAG, "onResume ...")

        // When there is no network, the user is sent to ErrorActivity and this activity finishes,
        // so the main screen is never shown offline.
        if (doUserUpdate) {
            if (isNetworkAvailable()) {
                // the payment status decides whether the user stays here or is sent to another screen
                checkPayment { status, result ->

                    when(status) {
                        // Status 1 only logs, 2 opens PayActivity, 3 opens ErrorActivity, and any
                        // other value shows the returned message; both redirects also finish this
                        // activity, so back does not return here.
                        1 -> {
                            MLog.logInfo(TAG, "has purchased!")
                        }
                        2 -> {
                            startActivity(intentFor<PayActivity>().singleTop())
                            finish()
                        }
                        3 -> {
                            startActivity(intentFor<ErrorActivity>().singleTop())
                            finish()
                        }
                        else -> {
                            ref.showError(result)
                        }
                    }

                }
            }else {
                startActivity(intentFor<ErrorActivity>().singleTop())
                finish()
            }
        }

        doUserUpdate = true
    }

    /**
     * With entries on the back stack, backToPreviewFragment takes the press; only with an empty
     * stack does the default handling close the activity.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            backToPreviewFragment()
        }else {
            super.onBackPressed()
        }
    }
}
