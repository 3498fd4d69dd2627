/*
 * Lets the current user choose which of their two stored numbers is active. When the view is
 * created, it sets the action bar title and bottom navigation selection, then reads the user from
 * UserManager. It shows a row for each non-empty number, with a check mark on the active one.
 * Tapping an unchecked row writes the new index to the user table, swaps the check marks, and then
 * calls UserManager.updateCurrentUser.
 */
package de.jallevan.app.mifid.fragments

import android.content.ContentValues
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.classes.UserManager
import de.jallevan.app.mifid.classes.UserTable
import de.jallevan.app.mifid.classes.getDatabase
import de.jallevan.app.mifid.extensions.requireView
import de.jallevan.app.mifid.extensions.setActionBarTitle

private const val TAG = "de.jallevan.SettingNumberFragment"

class SettingNumberFragment : Fragment() {

    /**
     * The cast only succeeds when the hosting activity is MainActivity, and it is first used in
     * onViewCreated.
     */
    private val mainActivity by lazy { activity as MainActivity }

    companion object {
        fun newInstance() = SettingNumberFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.setActionBarTitle(R.string.fm_title_setting, true)
        // Index 3 selects the fourth menu item.
        mainActivity.findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(3).isChecked = true

        // With no current user, the method stops here: neither row is filled in and no click
        // listeners are set.
        val currentUser = UserManager.getCurrentUser() ?: return

        // An empty number1 leaves this row untouched and without a listener.
        if (currentUser.number1 != "") {
            requireView().findViewById<RelativeLayout>(R.id.number1Container).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.number1TextView).text = currentUser.number1

            requireView().findViewById<ImageView>(R.id.number1CheckedImg).visibility = if (currentUser.activeNumber == 1)
                View.VISIBLE else View.GONE

            requireView().findViewById<RelativeLayout>(R.id.number1Container).setOnClickListener {
                // The check mark's visibility is the only state checked, so tapping the already
                // active row writes nothing.
                if (requireView().findViewById<ImageView>(R.id.number1CheckedImg).visibility == View.GONE) {
                    //wenn GONE
                    val cv = ContentValues().apply { put(UserTable.ACTIVE_NUMBER, 1) }
                    // The WHERE clause limits the update to the row whose ID equals the current
                    // user's id, setting ACTIVE_NUMBER to 1.
                    mainActivity.getDatabase().update(UserTable.TABLE_NAME, cv, "${UserTable.ID}=${UserManager.getCurrentUserId()}")

                    requireView().findViewById<ImageView>(R.id.number1CheckedImg).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.number2CheckedImg).visibility = View.GONE

                    // This runs only after the database write, so any reload it does sees the new
                    // active number.
                    UserManager.updateCurrentUser()
                }
            }
        }

        // Mirrors the number1 block with index 2: its own visibility check, a write of 2, and
        // clearing number1's check mark.
        if (currentUser.number2 != "") {
            requireView().findViewById<RelativeLayout>(R.id.number2Container).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.number2TextView).text = currentUser.number2

            requireView().findViewById<ImageView>(R.id.number2CheckedImg).visibility = if (currentUser.activeNumber == 2)
                View.VISIBLE else View.GONE

            requireView().findViewById<RelativeLayout>(R.id.number2Container).setOnClickListener {
                if (requireView().findViewById<ImageView>(R.id.number2CheckedImg).visibility == View.GONE) {
                    //wenn GONE
                    val cv = ContentValues().apply { put(UserTable.ACTIVE_NUMBER, 2) }
                    mainActivity.getDatabase().update(UserTable.TABLE_NAME, cv, "${UserTable.ID}=${UserManager.getCurrentUserId()}")

                    requireView().findViewById<ImageView>(R.id.number2CheckedImg).visibility = View.VISIBLE
                    // This hides number1's check mark whether or not the number1 row is visible.
                    requireView().findViewById<ImageView>(R.id.number1CheckedImg).visibility = View.GONE

                    UserManager.updateCurrentUser()
                }
            }
        }
    }
}
