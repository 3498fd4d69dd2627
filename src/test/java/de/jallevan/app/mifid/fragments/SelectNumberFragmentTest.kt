/*
 * Tests how the select screen gets a number: typed in, picked from the phone's contacts, or chosen
 * from recent calls. A fake contacts provider under the ContactsContract authority answers the
 * lookup with one contact, whose numbers come from the shared numbers field. pickContact therefore
 * sets that field before registering the provider, then walks the permission request and the pick
 * result by hand. Picked numbers lose spaces and punctuation, and several numbers open a
 * PhoneNumberDialog instead of filling the fields.
 */
package de.jallevan.app.mifid.fragments

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import de.jallevan.app.mifid.AppTest
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.adapters.PhoneNumberAdapter
import de.jallevan.app.mifid.beans.Call
import de.jallevan.app.mifid.classes.CallManager
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.views.PhoneNumberDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SelectNumberFragmentTest : AppTest() {

    /** The phone's contacts: one contact, Eva, with the numbers in [numbers]. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * A URI whose first path segment is contacts gets the one contact, id 7, marked as having
         * numbers. Any other URI is taken as the phone lookup, which gets rows only when its
         * single selection argument is that id. data1 and data2 hold the number and its type, as
         * in ContactsContract's phone rows.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            if (uri.pathSegments[0] == "contacts") {
                MatrixCursor(arrayOf("display_name", "_id", "has_phone_number")).apply { addRow(arrayOf("Eva", "7", "1")) }
            } else {
                MatrixCursor(arrayOf("data2", "data1")).apply { if (args?.single() == "7") numbers.forEach { addRow(arrayOf("2", it)) } }
            }
        /**
         * The provider is only read, so the writing calls do nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val MainActivity.numberText get() = findViewById<EditText>(R.id.phoneNumberEditView).text.toString()
    private val MainActivity.titleText get() = findViewById<EditText>(R.id.phoneTitleEditView).text.toString()

    /**
     * After granting, the permission result is delivered by calling onRequestPermissionsResult
     * directly. The pick is answered with the contact URI ending in 7, the id the provider knows.
     */
    private fun pickContact(vararg contactNumbers: String): MainActivity {
        numbers = contactNumbers.toList()
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val main = mainActivity()
        main.findViewById<View>(R.id.contactBtn).performClick()
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        main.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        idle()
        return main
    }

    private fun PhoneNumberDialog.rows(): List<String> {
        return (findViewById<RecyclerView>(R.id.numberList).adapter as PhoneNumberAdapter).list.map { it.number }
    }

    @Test
    fun typedNumberOpensCallScreen() {
        val main = mainActivity()
        main.type(R.id.phoneNumberEditView, "+49301234")
        main.type(R.id.phoneTitleEditView, "Eva")
        main.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals("callFM", main.content?.tag)
        assertEquals("+49301234", main.findViewById<TextView>(R.id.phoneNumberTextView).text)
        assertEquals("Eva", main.findViewById<TextView>(R.id.phoneTitleTextView).text)
        waitFor { main.findViewById<View>(R.id.normalContainer).visibility == View.VISIBLE }
    }

    @Test
    fun emptyNumberShowsError() {
        val main = mainActivity()
        main.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(main.getString(R.string.invalid_target_number), ShadowDialog.getLatestDialog().message)
        assertEquals("selectNumberFM", main.content?.tag)
    }

    @Test
    fun contactWithOneNumberFillsTheFields() {
        val main = pickContact("+49 (30) 123-45")
        // Spaces, parentheses and dashes are removed from the contact's number.
        assertEquals("+493012345", main.numberText)
        assertEquals("Eva", main.titleText)
    }

    @Test
    fun contactWithSeveralNumbersOffersThemInTheDialog() {
        val main = pickContact("+4930111", "+4930222", "+49 30 111")
        val dialog = ShadowDialog.getLatestDialog() as PhoneNumberDialog
        // "+49 30 111" becomes "+4930111" once cleaned, which is a duplicate, so only two rows are
        // offered.
        assertEquals(listOf("+4930111", "+4930222"), dialog.rows())
        dialog.findViewById<RecyclerView>(R.id.numberList).getChildAt(1).performClick()
        assertEquals("+4930222", main.numberText)
        assertEquals("Eva", main.titleText)
    }

    @Test
    fun historyButtonOffersTheLastFiveDistinctNumbers() {
        val main = mainActivity()
        for (i in 1..7) {
            // Phones cycle by i % 6: cids 1..7 give +491, +492, +493, +494, +495, +490, +491.
            CallManager.insertCall(Call().apply { cid = i; userId = UserManager.getCurrentUserId()!!; phone = "+49${i % 6}"; name = "N${i % 6}" })
        }
        main.findViewById<View>(R.id.histroyBtn).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as PhoneNumberDialog
        // Newest cid first, duplicates dropped, five at most: cid 7 (+491), 6 (+490), 5, 4, 3; cid
        // 1 repeats +491 and cid 2 falls past the limit.
        assertEquals(listOf("+491", "+490", "+495", "+494", "+493"), dialog.rows())
        dialog.findViewById<RecyclerView>(R.id.numberList).getChildAt(1).performClick()
        // The second row is cid 6, whose name N0 fills the title.
        assertEquals("+490", main.numberText)
        assertEquals("N0", main.titleText)
    }

    /**
     * Robolectric builds the Contacts provider from its class, so its numbers are passed through
     * this field.
     */
    companion object {
        var numbers = listOf<String>()
    }
}
