package de.jallevan.app.mifid.activitys

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LoginActivityTest : AppTest() {

    @Test
    fun emptyLoginShowsErrorAndSendsNothing() {
        // An empty name is rejected locally, so the token stays empty and the dialog is there
        // without any waiting.
        logIn(login = "")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_login), ShadowAlertDialog.getLatestDialog().message)
        assertEquals("", Preferences.token)
    }

    @Test
    fun firstLoginStoresTokenAndUserThenOpensTour() {
        logIn()
        waitFor(::started)
        // isFirstRun defaults to true in Preferences, so a fresh run leads to the tour rather than
        // to MainActivity.
        follow(TourActivity::class.java)
        assertNotEquals("", Preferences.token)
        assertEquals("demo", Preferences.login)
        assertEquals("+4930111111", UserManager.getCurrentUser()!!.number1)
    }

    @Test
    fun laterLoginOpensMain() {
        Preferences.isFirstRun = false
        logIn()
        waitFor(::started)
        follow(MainActivity::class.java)
    }

    @Test
    fun serverErrorShowsItsDescriptionAndButtonOpensTheLink() {
        logIn(password = "wrong")
        val dialog = waitForDialog() as AlertDialog
        assertEquals("Benutzername oder Passwort ist falsch.", dialog.message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The error dialog's button opens the link taken from the server answer, and the stored
        // error is cleared once it has been shown.
        assertEquals(Uri.parse("https://www.app-backend.example/kontakt/"), intent.data)
        assertEquals("", Preferences.loginError)
    }

    @Test
    fun switchToTestSystemChangesLabelsServerAndMainScreen() {
        val activity = launch(LoginActivity::class.java)
        activity.findViewById<View>(R.id.changeLabel).performClick()
        assertTrue(Preferences.isTestSystem)
        assertEquals(activity.getString(R.string.label_test_login), activity.findViewById<TextView>(R.id.loginHeader).text)
        assertEquals(activity.getString(R.string.label_go_to_live), activity.findViewById<TextView>(R.id.changeLabel).text)
        // This is set after the switch so that the following login goes straight to MainActivity,
        // whose label then shows that it runs on the test system.
        Preferences.isFirstRun = false
        logIn("test", "test123")
        waitFor(::started)
        val main = follow(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.testSystemLabel).visibility)
    }
}
