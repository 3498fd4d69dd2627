package de.jallevan.app.mifid.classes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.ErrorActivity
import de.jallevan.app.mifid.activitys.LoginActivity
import de.jallevan.app.mifid.extensions.apiRequest
import de.jallevan.app.mifid.views.LoaderDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BaseCallTest : AppTest() {
    private var answer: JSONObject? = null
    private var failed = false

    /**
     * Builds and starts the call in one step; onSuccess and onFail only record the outcome in the
     * fields above.
     */
    private fun call(context: Activity, action: String = "getStatus") =
        context.apiRequest {
            this.action = action
            onSuccess { answer = it }
            onFail { failed = true }
        }.startCall()

    private fun mockServer(vararg answers: MockResponse) = MockWebServer().apply {
        answers.forEach { enqueue(it) }
        System.setProperty("mifid.api", url("/").toString().trimEnd('/'))
    }

    private fun cancelRetry() = (waitForDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

    /** The same login on another device, which replaces the app's token. */
    private fun loginElsewhere() = serverCall("lo", "lo" to "demo", "pa" to "demo123")

    @Test
    fun error12LogsInSilentlyAndRepeatsTheCall() {
        val main = mainActivity()
        // After this the app's stored token is no longer accepted, so the next call gets error 12.
        loginElsewhere()
        val replaced = Preferences.token
        call(main)
        waitFor { answer != null }
        assertEquals(0, answer!!.getInt("error"))
        // The repeated call succeeded with a token from the silent login, not with the one the
        // other login replaced.
        assertNotEquals(replaced, Preferences.token)
    }

    @Test
    fun error12WithRejectedReloginLogsOutAndShowsTheMessageOnLogin() {
        val main = mainActivity()
        loginElsewhere()
        // The changed password makes the silent login fail, so the app logs out instead of
        // repeating the call.
        Preferences.password = "changed"
        call(main)
        waitFor(::started)
        assertEquals("", Preferences.login)
        follow(LoginActivity::class.java)
        assertEquals("Benutzername oder Passwort ist falsch.", ShadowDialog.getLatestDialog().message)
    }

    @Test
    fun cancelledRetryOfAFailedSilentReloginEndsTheCall() {
        // The first answer asks for a relogin, whose request is then cut off, and two retry
        // dialogs are cancelled before the call counts as failed.
        val server = mockServer(MockResponse().setBody("""{"error": 12}"""), MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        call(launch(ErrorActivity::class.java))
        cancelRetry()
        cancelRetry()
        idle()
        assertTrue(failed)
        // No dialog may be left open, and that includes the loader.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        server.shutdown()
    }

    @Test
    fun unreadableAnswerOffersRetry() {
        // An empty body cannot be parsed as JSON and is handled like a failed request.
        val server = mockServer(MockResponse().setBody(""))
        call(launch(ErrorActivity::class.java))
        cancelRetry()
        idle()
        assertTrue(failed)
        server.shutdown()
    }

    @Test
    fun error97RetryWithoutNetworkOffersRetry() {
        val activity = launch(ErrorActivity::class.java)
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val server = mockServer()
        server.setDispatcher(object : Dispatcher() {
            // The network disappears while error 97 is being answered, so the retry finds no
            // network and shows the network error.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"error": 97}""").also { connectivity.setActiveNetworkInfo(null) }
        })
        call(activity)
        assertEquals(activity.getString(R.string.network_error), waitForDialog().message)
        server.shutdown()
    }

    @Test
    fun error97IsRetriedFiveTimes() {
        val server = MockWebServer()
        // Six queued errors cover the first request plus five retries, after which the last error
        // answer reaches onSuccess rather than onFail.
        repeat(6) { server.enqueue(MockResponse().setBody("""{"error": 97}""")) }
        System.setProperty("mifid.api", server.url("/").toString().trimEnd('/'))
        call(launch(ErrorActivity::class.java))
        waitFor { answer != null }
        assertEquals(97, answer!!.getInt("error"))
        assertEquals(6, server.requestCount)
        server.shutdown()
    }

    @Test
    fun failedRequestOffersRetryAndCancelCallsOnFail() {
        val activity = launch(ErrorActivity::class.java)
        backend.stop()
        call(activity)
        val dialog = waitForDialog() as AlertDialog
        assertEquals(activity.getString(R.string.network_error), dialog.message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(failed)
    }

    @Test
    fun withoutNetworkRetryRunsTheCallOnceTheNetworkIsBack() {
        val activity = launch(ErrorActivity::class.java)
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        call(activity, "sendRegisterTestAccount")
        // Without a network the retry dialog shows at once, before any request, so no waiting is
        // needed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The network returns before the positive button is pressed, so the retried call goes
        // through and onFail never runs.
        connectivity.setActiveNetworkInfo(network)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { answer != null }
        assertFalse(failed)
    }

    @Test
    fun loaderShowsWhileTheCallRuns() {
        call(launch(ErrorActivity::class.java), "sendRegisterTestAccount")
        val loader = ShadowDialog.getLatestDialog() as LoaderDialog
        assertTrue(loader.isShowing)
        waitFor { answer != null }
        // The loader is dismissed once the answer has arrived.
        assertFalse(loader.isShowing)
    }
}
