/*
 * Tests the settings tab: it shows the login name and app version, logs out after a confirm
 * dialog, and lets the user pick which number is active. A logout clears login, password and token
 * and leads to the login screen. A number choice is written to the stored user and must survive a
 * fresh launch.
 */
package de.jallevan.app.mifid.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.TextView
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.LaunchActivity
import de.jallevan.app.mifid.activitys.LoginActivity
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SettingFragmentTest : AppTest() {

    private fun settings(): MainActivity {
        val main = mainActivity()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_setting
        idle()
        return main
    }

    @Test
    fun showsLoginAndVersionAndLogsOutAfterConfirm() {
        val main = settings()
        assertEquals("demo", main.findViewById<TextView>(R.id.loginNameTextView).text)
        assertEquals("version: 1.0.10", main.findViewById<TextView>(R.id.versionTextView).text)
        main.findViewById<View>(R.id.logoutContainer).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.info_logout), confirm.message)
        // Confirming clears the three stored values to empty strings, and LoginActivity is
        // expected next.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("", "", ""), listOf(Preferences.login, Preferences.password, Preferences.token))
        follow(LoginActivity::class.java)
    }

    @Test
    fun numberSettingsCheckTheActiveNumberAndATapSwitchesIt() {
        val main = settings()
        // The number settings open with number 1 checked; tapping number 2 moves the check and
        // stores activeNumber 2.
        main.findViewById<View>(R.id.telContainer).performClick()
        idle()
        assertEquals("+4930222222", main.findViewById<TextView>(R.id.number2TextView).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.number1CheckedImg).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.number2CheckedImg).visibility)
        main.findViewById<View>(R.id.number2Container).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.number2CheckedImg).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.number1CheckedImg).visibility)
        assertEquals(2, UserManager.getUserFromDB()!!.activeNumber)
        // With the in-memory user dropped, a launch through LaunchActivity into MainActivity must
        // leave the stored choice at 2.
        UserManager.current = null
        launch(LaunchActivity::class.java)
        waitFor(::started)
        follow(MainActivity::class.java)
        assertEquals(2, UserManager.getUserFromDB()!!.activeNumber)
    }
}
