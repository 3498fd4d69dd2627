package de.jallevan.app.mifid

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import de.jallevan.app.mifid.activitys.LoginActivity
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.classes.DBHelper
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.views.LoaderDialog
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs each test against a fresh stand-in server on loopback, with the app's caches empty as in a
 * new process, and opens activities the way the app starts them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun startBackend() {
        backend = Backend().start()
        System.setProperty("mifid.api", backend.address)
        UserManager.current = null
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as DBHelper?)?.close()
            it.set(null, null)
        }
        MainActivity.doUserUpdate = true
    }

    @After
    fun stopAll() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        backend.stop()
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    /** The activity the app started last, opened with the app's own intent. */
    fun <T : Activity> follow(type: Class<T>): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return launch(type, intent)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, for at most five seconds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Waits for a new dialog other than the loader, and returns it. */
    fun waitForDialog(): Dialog {
        val before = ShadowDialog.getLatestDialog()
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it != before && it !is LoaderDialog && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }

    val Dialog.message get() = findViewById<TextView>(android.R.id.message).text.toString()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun started() = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null

    /** Fills in the login screen and taps its button. */
    fun logIn(login: String = "demo", password: String = "demo123"): LoginActivity {
        val activity = launch(LoginActivity::class.java)
        activity.type(R.id.loginEditText, login)
        activity.type(R.id.passwordEditText, password)
        activity.findViewById<View>(R.id.loginBtn).performClick()
        return activity
    }

    /** MainActivity after a login, once its payment check on resume has run. */
    fun mainActivity(): MainActivity {
        Preferences.isFirstRun = false
        logIn()
        waitFor(::started)
        val token = Preferences.token
        val activity = follow(MainActivity::class.java)
        waitFor { Preferences.token != token }
        return activity
    }

    /** Stops and resumes the activity, as when the user leaves the app and comes back to it. */
    fun Activity.reenter() {
        controllers.first { it.get() === this }.pause().stop().start().resume()
        idle()
    }

    /** Sends an action to the stand-in with the app's token, as another of the user's clients would. */
    fun serverCall(action: String, vararg params: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().add("token", Preferences.token)
        params.forEach { body.add(it.first, it.second) }
        val request = Request.Builder().url("${backend.address}/service/app.php/$action").post(body.build()).build()
        return JSONObject(OkHttpClient().newCall(request).execute().body()!!.string())
    }

    val AppCompatActivity.content: Fragment?
        get() {
            idle()
            return supportFragmentManager.findFragmentById(R.id.content)
        }
}
