/*
 * Launches LaunchActivity with different stored logins, server states and network states, and
 * checks which screen it opens next, using AppTest's helpers for following started activities.
 */
package de.jallevan.app.mifid.activitys

import android.content.Context
import android.net.ConnectivityManager
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.classes.Preferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LaunchActivityTest : AppTest() {

    @Test
    fun withoutSavedLoginOpensLogin() {
        launch(LaunchActivity::class.java)
        follow(LoginActivity::class.java)
    }

    @Test
    fun savedLoginPassesThePaymentCheckIntoMain() {
        Preferences.login = "demo"
        Preferences.password = "demo123"
        launch(LaunchActivity::class.java)
        // The token stays empty until the login and payment check have answered, so MainActivity
        // is only followed after it changes.
        waitFor { Preferences.token != "" }
        follow(MainActivity::class.java)
    }

    @Test
    fun failedPaymentCheckOpensErrorScreen() {
        Preferences.login = "demo"
        Preferences.password = "demo123"
        backend.stop()
        launch(LaunchActivity::class.java)
        waitFor(::started)
        follow(ErrorActivity::class.java)
    }

    @Test
    fun withoutNetworkOpensErrorScreen() {
        Preferences.login = "demo"
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch(LaunchActivity::class.java)
        // There is no waitFor here because, without a network, the error screen starts at once,
        // before any request; the empty token confirms that.
        follow(ErrorActivity::class.java)
        assertEquals("", Preferences.token)
    }
}
