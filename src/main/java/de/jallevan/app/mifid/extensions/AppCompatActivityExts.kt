/*
 * Extension helpers for activities: thin wrappers over ActivityCompat permission calls, a custom
 * toolbar title with an optional back arrow, fragment transaction helpers built on inTransaction,
 * and checkPayment, which logs in through apiRequest, then stores the token and user.
 */
package de.jallevan.app.mifid.extensions

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import de.jallevan.app.mifid.R
import de.jallevan.app.mifid.beans.User
import de.jallevan.app.mifid.classes.Preferences
import de.jallevan.app.mifid.classes.UserManager

fun AppCompatActivity.isPermissionGranted(permission: String) = (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)

fun AppCompatActivity.shouldShowPermissionRationale(permission: String) = (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))

fun AppCompatActivity.requestPermission(permission: String, requestId: Int) = (ActivityCompat.requestPermissions(this, arrayOf(permission), requestId))

fun AppCompatActivity.batchRequestPermissions(permissions: Array<String>, requestId: Int) = (ActivityCompat.requestPermissions(this, permissions, requestId))

fun AppCompatActivity.setActionBarTitle(messageId: Int, showBackBtn: Boolean = false) {
    // The toolbar is attached only once; the default title is hidden because toolbarTitle shows it
    // instead.
    if (supportActionBar == null) {
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }
    (findViewById(R.id.toolbarTitle) as TextView).text = getString(messageId)
    (findViewById(R.id.backArrowImage) as ImageView).visibility = View.INVISIBLE
    if (showBackBtn) {
        (findViewById(R.id.backArrowImage) as ImageView).visibility = View.VISIBLE
        (findViewById(R.id.backArrowImage) as ImageView).setOnClickListener({backToPreviewFragment()})
    }


}

/**
 * Hides the arrow, then pops a single back-stack entry.
 */
fun AppCompatActivity.backToPreviewFragment() {
    (findViewById(R.id.backArrowImage) as ImageView).visibility = View.INVISIBLE
    supportFragmentManager.popBackStack()
}

/**
 * The block must return the transaction, which builder calls such as add and replace do; it is
 * then committed.
 */
inline fun FragmentManager.inTransaction(block: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().block().commit()
}

fun AppCompatActivity.clearBackStack() {
    val manager = this.supportFragmentManager
    // Popping the first entry inclusively empties the whole stack; nothing happens when it is
    // already empty.
    if (manager.backStackEntryCount > 0) {
        val first = manager.getBackStackEntryAt(0)
        manager.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}

fun AppCompatActivity.addFragment(fragment: Fragment, containerViewId: Int, tag: String?) {
    supportFragmentManager.inTransaction{add(containerViewId, fragment, tag)}
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, containerViewId: Int, tag: String?, addToBackStack: Boolean = false) {
    val fm = supportFragmentManager
    // Skips when the container already holds a fragment with this tag; with an empty container and
    // a null tag, null equals null, so nothing is replaced.
    if (!fm.findFragmentById(containerViewId)?.tag.equals(tag)) {
        fm.inTransaction {
            if (addToBackStack) {
                // Forward animations, with the entry named by the tag so backToPreviewFragment can
                // return.
                setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                addToBackStack(tag)
            } else if (fm.backStackEntryCount > 0) {
                setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                val first = fm.getBackStackEntryAt(0)
                fm.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            replace(containerViewId, fragment, tag)
        }
    }
}

/**
 * The callback gets 1 on success, 4 with the server's description when error is nonzero, and 3
 * when the call fails.
 */
fun AppCompatActivity.checkPayment(retry: Boolean = false, loading: Boolean = false, callback: ((Int, String) -> Unit)? = null) {
    val params = HashMap<String, String>()
    params.put("lo", Preferences.login)
    params.put("pa", Preferences.password)
    params.put("wl", Preferences.wl.toString())
    val apiCall = this.apiRequest {
        action = "lo"
        this.params = params
        useToken = false
        useRetry = retry
        showLoading = loading
        onSuccess {
            if (it.getInt("error") == 0) {
                val res = it.getJSONObject("result")
                Preferences.token = res.getString("token")
                val user = User.fromJSON(res)
                // Writes only if the returned user differs from the cached one.
                UserManager.updateUser(user)
                callback?.invoke(1, "")
            } else {
                callback?.invoke(4, it.getString("description"))
            }
        }
        onFail {
            callback?.invoke(3, "")
        }
    }
    apiCall.startCall()
}
