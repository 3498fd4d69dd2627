package de.jallevan.app.mifid.activitys

import android.view.View
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.classes.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ErrorActivityTest : AppTest() {

    /**
     * The credentials are stored before launch because the retry takes them from Preferences;
     * nothing is typed on this screen.
     */
    private fun retry(password: String): ErrorActivity {
        Preferences.login = "demo"
        Preferences.password = password
        val activity = launch(ErrorActivity::class.java)
        activity.findViewById<View>(R.id.retryBtn).performClick()
        return activity
    }

    @Test
    fun retryPassesThePaymentCheckIntoMain() {
        retry("demo123")
        waitFor(::started)
        follow(MainActivity::class.java)
    }

    @Test
    fun retryWithRejectedLoginShowsTheError() {
        val activity = retry("wrong")
        assertEquals("Benutzername oder Passwort ist falsch.", waitForDialog().message)
        // The rejected retry closes the error screen while its dialog is still showing.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun payScreenOpens() {
        assertEquals(false, launch(PayActivity::class.java).isFinishing)
    }
}
