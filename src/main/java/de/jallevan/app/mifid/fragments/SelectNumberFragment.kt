/*
 * Lets the user type or pick a phone number and a title, then opens CallFragment with them. A
 * number can be typed, picked from contacts, or chosen from a dialog listing CallManager's
 * history, and picked values are written into the two EditTexts by setPhoneNumber. Contact picking
 * needs READ_CONTACTS: showContacts asks for it, onRequestPermissionsResult retries after a grant,
 * and onActivityResult passes the picked contact to getContactResult. The host activity must be a
 * MainActivity, or the lazy cast throws on first use.
 */
package de.jallevan.app.mifid.fragments

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.beans.PhoneNumber
import de.jallevan.app.mifid.classes.CallManager
import de.jallevan.app.mifid.extensions.containsOnly
import de.jallevan.app.mifid.extensions.hideKeyboard
import de.jallevan.app.mifid.extensions.isPermissionGranted
import de.jallevan.app.mifid.extensions.replaceFragment
import de.jallevan.app.mifid.extensions.requestPermission
import de.jallevan.app.mifid.extensions.setActionBarTitle
import de.jallevan.app.mifid.extensions.shouldShowPermissionRationale
import de.jallevan.app.mifid.extensions.showError
import de.jallevan.app.mifid.helpers.FM_CALL
import de.jallevan.app.mifid.helpers.MLog
import de.jallevan.app.mifid.views.PhoneNumberDialog
import org.jetbrains.anko.alert

private const val TAG = "de.jallevan.SelectNumberFragment"

class SelectNumberFragment : Fragment() {

    companion object {
        fun newInstance(): SelectNumberFragment {
            return SelectNumberFragment()
        }
    }

    /**
     * Resolved on first access, so it must not be read before the fragment is attached, and it
     * throws ClassCastException if the host is not a MainActivity.
     */
    private val mainActivity: MainActivity by lazy {
        activity as MainActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        MLog.logInfo(TAG, "onCreateView ...")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_select_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MLog.logInfo(TAG, "onViewCreated ...")

        // Checks the first bottom-navigation item so the bar matches this screen.
        mainActivity.setActionBarTitle(R.string.fm_title_call)
        (mainActivity.findViewById<BottomNavigationView>(R.id.navigation)).menu.getItem(
            0
        ).isChecked = true

        this.view!!.findViewById<RelativeLayout>(R.id.contactBtn).setOnClickListener {
            showContacts()
        }

        this.view!!.findViewById<Button>(R.id.nextBtn).setOnClickListener {
            // The keyboard is hidden before validation, so it closes even when the error is shown.
            mainActivity.hideKeyboard(it)

            // Only emptiness is checked: any non-empty text, even spaces, is passed on, and the
            // title may be empty.
            if (this.view!!.findViewById<EditText>(R.id.phoneNumberEditView).text.isNotEmpty()) {
                val callFragment = CallFragment.newInstance(
                    this.view!!.findViewById<EditText>(R.id.phoneNumberEditView)
                        .text.toString(),
                    this.view!!.findViewById<EditText>(R.id.phoneTitleEditView)
                        .text.toString()
                )
                mainActivity.replaceFragment(
                    callFragment,
                    R.id.content,
                    FM_CALL,
                    true
                )

            } else {
                mainActivity.showError(R.string.invalid_target_number)
            }
        }

        this.view!!.findViewById<ImageView>(R.id.histroyBtn).setOnClickListener {

            // History entries carry their own titles, so isHistory = true makes a click use the
            // entry's title instead of the dialog title.
            val list = CallManager.getHistoryList()
            val title = getString(R.string.fm_title_history)
            showNumberPopUpView(title, list, true)
        }
    }

    private fun showContacts() {

        // The request code is matched in onRequestPermissionsResult. After a grant, showContacts
        // runs again and then launches the picker.
        if (!mainActivity.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            mainActivity.requestPermission(Manifest.permission.READ_CONTACTS, MainActivity.REQUEST_CONTACTS_PERMISSION)
        } else {
            MainActivity.doUserUpdate = false
            // The request code is matched in onActivityResult, which reads the picked contact.
            startActivityForResult(
                Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                ), MainActivity.REQUEST_PICK_CONTACK
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MainActivity.REQUEST_CONTACTS_PERMISSION) {

            if (grantResults.containsOnly(PackageManager.PERMISSION_GRANTED)) {
                MLog.logInfo(TAG, "onRequestPermissionsResult: got all permissions")
                showContacts()
            } else {
                // After a denial with no rationale to show, the system will not prompt again, so
                // an alert explains the permission instead. A denial that still allows a rationale
                // does nothing here.
                if (!mainActivity.shouldShowPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    MLog.logInfo(
                        TAG,
                        "onRequestPermissionsResult: no permissions, and click don't ask again"
                    )
                    requireActivity().alert(
                        R.string.contact_permission_info,
                        R.string.warning
                    ).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check which request we're responding to
        if (requestCode == MainActivity.REQUEST_PICK_CONTACK) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                getContactResult(data)
            }
        }
    }

    /**
     * Reads the picked contact's name, id and has-phone flag, then queries that contact's phone
     * rows, cleans each number and drops duplicates. With two or more numbers, a chooser dialog
     * titled with the contact name opens. With exactly one, the fields are filled directly. With
     * none, or with a null intent or URI, nothing changes.
     */
    private fun getContactResult(data: Intent?) {

        data?.let { item ->
            item.data?.let { contactUri ->

                var cursor = mainActivity.contentResolver.query(contactUri, null, null, null, null)
                // Columns are looked up with getColumnIndexOrThrow, so a missing column throws
                // IllegalArgumentException instead of returning -1.
                if (cursor != null && cursor.moveToFirst()) {

                    val name =
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val contactId =
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID))

                    val hasPhone =
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))
                    MLog.logInfo(TAG, "hasPhoneNumber: $hasPhone")

                    // HAS_PHONE_NUMBER is read as a string and compared to "1". Any other value
                    // skips the phone query and leaves the fields unchanged.
                    if (hasPhone == "1") {

                        // The contact cursor must be closed here, because the variable is
                        // reassigned and only the current cursor is closed at the end.
                        cursor.close()
                        cursor = mainActivity.contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(contactId),
                            null
                        )

                        val phoneNumberList = arrayListOf<PhoneNumber>()
                        while (cursor != null && cursor.moveToNext()) {

                            val typeInt =
                                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE))
                            // The numeric TYPE is turned into a localized label, such as a mobile
                            // type giving its mobile label. A null type gives an empty label, and
                            // a non-numeric string would make toInt throw.
                            val type = if (typeInt != null) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                resources,
                                typeInt.toInt(), ""
                            ).toString() else ""

                            // Dashes, parentheses and whitespace are removed, so "+49 (30) 123-45"
                            // becomes "+493012345".
                            val number =
                                cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                    .replace("[-()\\s]".toRegex(), "")

                            MLog.logInfo(TAG, "type: $type, number: $number")

                            val phoneNumber = PhoneNumber(type, number)

                            // Duplicates are judged by PhoneNumber's equals, and the first
                            // occurrence keeps its place in the list.
                            if (!phoneNumberList.contains(phoneNumber)) {
                                phoneNumberList.add(phoneNumber)
                            }
                        }

                        if (phoneNumberList.size > 1) {
                            showNumberPopUpView(name, phoneNumberList)
                        } else if (phoneNumberList.size == 1) {
                            setPhoneNumber(name, phoneNumberList[0].number)
                        }
                    }
                }
                // Closes whichever cursor is current: the contact cursor when no phone query ran,
                // otherwise the phone cursor.
                cursor?.close()
            }
        }
    }

    /**
     * Shows PhoneNumberDialog over the given list. A click fills the fields with the entry's
     * number and with either the entry's own title (history) or the dialog title (contact name).
     * context!! throws if the fragment is detached.
     */
    private fun showNumberPopUpView(
        title: String,
        phoneNumberList: List<PhoneNumber>,
        isHistory: Boolean = false
    ) {
        PhoneNumberDialog(context!!, phoneNumberList, title, {
            MLog.logInfo(TAG, "click item: $it")
            setPhoneNumber(if (isHistory) it.title else title, it.number)
        }
        ).show()
    }

    private fun setPhoneNumber(title: String, number: String) {
        MLog.logInfo(TAG, "setPhoneNumber: title: $title, number: $number")
        // This only fills the fields; the user must still tap next to open the call screen.
        view!!.findViewById<EditText>(R.id.phoneNumberEditView).setText(number)
        view!!.findViewById<EditText>(R.id.phoneTitleEditView).setText(title)
    }

    override fun onStart() {
        super.onStart()
        MLog.logInfo(TAG, "onStart ...")
    }

    override fun onStop() {
        super.onStop()
        MLog.logInfo(TAG, "onStop ...")
    }

    override fun onDetach() {
        super.onDetach()
        MLog.logInfo(TAG, "onDetach ...")
    }
}
