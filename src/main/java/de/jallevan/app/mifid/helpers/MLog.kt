/*
 * Wraps Log.i so app code logs info messages through one call.
 */
package de.jallevan.app.mifid.helpers

import android.util.Log

object MLog {
    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }
}
