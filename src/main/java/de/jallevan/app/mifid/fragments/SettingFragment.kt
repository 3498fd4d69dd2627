/*
 * Settings screen that shows the stored login name and the build's version name, and offers
 * logout, phone-number settings and the tour. Logout first asks for confirmation in an alert and
 * calls doLogout only on yes. The number and info entries replace the content container with
 * SettingNumberFragment or TourFragment through replaceFragment. As in the other fragments, the
 * host must be a MainActivity for the lazy cast to succeed.
 */
package de.jallevan.app.mifid.fragments

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import de.jallevan.app.mifid.BuildConfig
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.MainActivity
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.extensions.doLogout
import de.jallevan.app.mifid.extensions.replaceFragment
import de.jallevan.app.mifid.extensions.setActionBarTitle
import de.jallevan.app.mifid.helpers.FM_SETTING_NUMBER
import de.jallevan.app.mifid.helpers.FM_TOUR
import org.jetbrains.anko.alert

private const val TAG = "de.jallevan.SettingFragment"

class SettingFragment : Fragment() {

    companion object {
        fun newInstance(): SettingFragment {
            return SettingFragment()
        }
    }

    /**
     * Resolved on first access and throws ClassCastException if the host is not a MainActivity.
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
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Index 3 checks the fourth bottom-navigation item, so the bar shows this screen as
        // selected.
        mainActivity.setActionBarTitle(R.string.fm_title_setting)
        (mainActivity.findViewById<BottomNavigationView>(R.id.navigation)).menu.getItem(
            3
        ).isChecked = true

        // Preferences.login is read once, when the view is created, so later changes show only
        // after the view is created again.
        this.view!!.findViewById<TextView>(R.id.loginNameTextView).text = Preferences.login

        this.view!!.findViewById<RelativeLayout>(R.id.logoutContainer).setOnClickListener {
            // Both buttons dismiss the dialog, but only the positive one logs out; the negative
            // one just closes it.
            requireActivity().alert(R.string.info_logout, R.string.warning) {
                negativeButton(R.string.no) { dialog ->
                    dialog.dismiss()
                }
                positiveButton(R.string.yes) { dialog ->
                    dialog.dismiss()
                    mainActivity.doLogout()
                }
            }.show()
        }

        this.view!!.findViewById<RelativeLayout>(R.id.telContainer).setOnClickListener {
            mainActivity.replaceFragment(
                SettingNumberFragment.newInstance(),
                R.id.content,
                FM_SETTING_NUMBER,
                true
            )
        }

        this.view!!.findViewById<RelativeLayout>(R.id.infoContainer).setOnClickListener {
            mainActivity.replaceFragment(
                TourFragment.newInstance(false),
                R.id.content,
                FM_TOUR,
                true
            )
        }

        // The version name comes from BuildConfig, not from package info.
        this.view!!.findViewById<TextView>(R.id.versionTextView).text =
            "version: ${BuildConfig.VERSION_NAME}"
    }
}
