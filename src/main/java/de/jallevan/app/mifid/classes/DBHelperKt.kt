@file:JvmName("DBHelperKt")

package de.jallevan.app.mifid.classes

import android.content.Context

/**
 * The receiver is not used. The application context always yields the shared instance.
 */
fun Context.getDatabase(): DBHelper {

    val ctx = App.applicationContext()
    return DBHelper.getInstance(ctx)
}
