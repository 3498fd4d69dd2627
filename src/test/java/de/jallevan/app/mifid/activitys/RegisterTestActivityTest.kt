package de.jallevan.app.mifid.activitys

import android.view.View
import android.widget.EditText
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RegisterTestActivityTest : AppTest() {

    private fun form(firma: String): RegisterTestActivity {
        launch(LoginActivity::class.java).findViewById<View>(R.id.contactLink).performClick()
        val activity = follow(RegisterTestActivity::class.java)
        activity.type(R.id.firstNameEditText, "Eva")
        activity.type(R.id.lastnameEditText, "Muster")
        activity.type(R.id.telEditText, "+4930123")
        activity.type(R.id.emailEditText, "eva@example.com")
        activity.type(R.id.firmaEditText, firma)
        activity.findViewById<View>(R.id.requestBtn).performClick()
        return activity
    }

    @Test
    fun sentRequestClearsTheFormAndConfirms() {
        val activity = form("Muster AG")
        assertEquals(activity.getString(R.string.register_test_success), waitForDialog().message)
        assertEquals("", activity.findViewById<EditText>(R.id.firmaEditText).text.toString())
        assertEquals(mapOf("anrede" to "Herr", "vorname" to "Eva", "name" to "Muster", "telefon" to "+4930123", "email" to "eva@example.com", "firma" to "Muster AG"), backend.registrations.single())
    }

    @Test
    fun incompleteFormShowsErrorAndSendsNothing() {
        val activity = form("")
        assertEquals(activity.getString(R.string.empty_form), ShadowDialog.getLatestDialog().message)
        // An empty firma is caught before sending, so the dialog is there at once and nothing has
        // been recorded.
        assertEquals(0, backend.registrations.size)
    }

    @Test
    fun serverErrorShowsItsDescription() {
        // A single space passes the local check, but the server rejects it and names the field in
        // its message.
        form(" ")
        assertEquals("Bitte füllen Sie alle Felder aus: firma", waitForDialog().message)
    }
}
