/*
 * Extension helpers shared by activities and fragments: showing a loader dialog or an error alert,
 * building a server request, hiding the soft keyboard and logging out. showLoader and both
 * showError variants display their dialog straight away and return it, so callers can still
 * dismiss or adjust it. apiRequest only configures a BaseCall and hands it back, and the caller
 * then starts it. doLogout clears the stored credentials before it opens the login screen.
 */
package de.jallevan.app.mifid.extensions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager

import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.activitys.LoginActivity
import de.jallevan.app.mifid.classes.BaseCall
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.views.LoaderDialog

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert

fun Context.createLoader(message: String = ""): LoaderDialog {
    return LoaderDialog(this, message)
}

fun Context.showLoader(message: String = ""): LoaderDialog {
    val loader = createLoader(message)
    loader.show()
    return loader
}

/**
 * Creates the request bound to this context, runs the configuration block on it and returns it, so
 * a caller can chain startCall as HistoryFragment does.
 */
fun Context.apiRequest(init: BaseCall.() -> Unit): BaseCall {
    val apiRequest = BaseCall(this)
    init(apiRequest)
    return apiRequest
}

fun Context.showError(resId: Int): AlertBuilder<DialogInterface> {
    val alert = alert(resId, R.string.error)
    alert.show()
    return alert
}

fun Context.showError(message: String): AlertBuilder<AlertDialog> {
    val alert = alert(message, getString(R.string.error))
    alert.show()
    return alert
}

/**
 * Does nothing while the fragment has no view or no activity.
 */
fun Fragment.hideKeyboard() {
    if (view != null && activity != null)
        activity!!.hideKeyboard(view!!)
}

/**
 * The support library's Fragment has no requireView; this gives the same: the view, or an
 * IllegalStateException while there is none.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

fun Activity.hideKeyboard() {
    if (currentFocus == null) View(this) else currentFocus?.let { hideKeyboard(it) }
}

/**
 * Hides the keyboard for the window that the given view belongs to; a view that is not attached
 * has no window token.
 */
fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Resets the stored login, password, token, wl and wlName values, then opens LoginActivity. Only
 * an AppCompatActivity is finished, so from any other context the current screen stays on the back
 * stack.
 */
fun Context.doLogout() {
    Preferences.login = ""
    Preferences.password = ""
    Preferences.token = ""
    Preferences.wl = -1
    Preferences.wlName = ""
    val loginActivity = Intent(this, LoginActivity::class.java)
    startActivity(loginActivity)
    if (this is AppCompatActivity) {
        finish()
    }
}
